/*
 * Signs a Microsoft account in through two stages. `deviceCodeToken` obtains a Microsoft access
 * token by polling a device-code endpoint pair, and `minecraftAccount` exchanges that token in
 * turn for an Xbox Live token, an XSTS token and a Minecraft access token, then reads the profile.
 * `signIn` and `signInDirect` differ only in endpoints, request fields, grant type and the prefix
 * put before the token in the RPS ticket ("d=" versus "t="). Progress text goes to the caller's
 * status consumer, and every refusal surfaces as an `IOException` with a user-facing message. The
 * calling thread blocks while polling, so callers should not run it on a UI thread.
 */
package com.ct.client;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Signs a Microsoft account in with the device code flow, then through Xbox Live and XSTS
 * to the Minecraft services, and returns the account's Minecraft Java profile.
 */
public final class MicrosoftAuthenticator {
    private static final String BUILT_IN_CLIENT_ID = "00000000402b5328";
    private static final String CUSTOM_DEVICE_CODE_URL =
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode";
    private static final String CUSTOM_TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    private static final String BUILT_IN_DEVICE_CODE_URL = "https://login.live.com/oauth20_connect.srf";
    private static final String BUILT_IN_TOKEN_URL = "https://login.live.com/oauth20_token.srf";
    private static final String XBOX_LIVE_URL = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String MINECRAFT_LOGIN_URL =
            "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String MINECRAFT_PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile";
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final String JSON = "application/json";
    private static final long NO_XBOX_PROFILE = 2148916233L;
    private static final long CHILD_ACCOUNT = 2148916238L;
    /**
     * Used both as the polling interval when the server gives none and as the amount added on each
     * `slow_down` reply.
     */
    private static final int SLOW_DOWN_SECONDS = 5;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public Account signIn(String clientId, Consumer<String> status) throws IOException, InterruptedException {
        String microsoftToken = deviceCodeToken(
                CUSTOM_DEVICE_CODE_URL,
                CUSTOM_TOKEN_URL,
                Map.of("client_id", clientId, "scope", "XboxLive.signin offline_access"),
                "urn:ietf:params:oauth:grant-type:device_code",
                clientId,
                status);
        return minecraftAccount("d=" + microsoftToken, status);
    }

    /** Signs in with the Minecraft launcher's public client ID; no Azure application is needed. */
    public Account signInDirect(Consumer<String> status) throws IOException, InterruptedException {
        String microsoftToken = deviceCodeToken(
                BUILT_IN_DEVICE_CODE_URL,
                BUILT_IN_TOKEN_URL,
                Map.of("client_id", BUILT_IN_CLIENT_ID,
                        "scope", "service::user.auth.xboxlive.com::MBI_SSL",
                        "response_type", "device_code"),
                "device_code",
                BUILT_IN_CLIENT_ID,
                status);
        return minecraftAccount("t=" + microsoftToken, status);
    }

    private static String deviceCodeToken(
            String deviceCodeUrl,
            String tokenUrl,
            Map<String, String> deviceCodeRequest,
            String grantType,
            String clientId,
            Consumer<String> status
    ) throws IOException, InterruptedException {
        ServiceClient.Response started = ServiceClient.send(deviceCodeUrl, FORM, form(deviceCodeRequest), null);
        JsonObject code = started.json();
        // A 200 reply without `device_code` is still treated as failure, because polling cannot
        // start without it.
        if (started.statusCode() != 200 || !code.has("device_code")) {
            throw new IOException("Microsoft did not start the sign-in (" + text(code, "error", "HTTP "
                    + started.statusCode()) + "). Check the client ID and that the device code flow is enabled.");
        }
        // The server's ready-made `message` is preferred. Only when it is absent is an instruction
        // built from `verification_uri` and `user_code`.
        status.accept(text(code, "message", "To sign in, open " + text(code, "verification_uri", "")
                + " and enter the code " + text(code, "user_code", "") + "."));

        long interval = code.has("interval") ? code.get("interval").getAsLong() : SLOW_DOWN_SECONDS;
        // `expires_in` is in seconds, so 900 puts the deadline 15 minutes after this moment.
        long deadline = System.currentTimeMillis() + code.get("expires_in").getAsLong() * 1000;
        // The poll body is the same every round, so it is encoded once.
        String poll = form(Map.of(
                "grant_type", grantType,
                "client_id", clientId,
                "device_code", code.get("device_code").getAsString()));
        while (System.currentTimeMillis() < deadline) {
            // Sleeping before each poll means the first request comes one interval after the code
            // is shown.
            Thread.sleep(interval * 1000);
            ServiceClient.Response polled = ServiceClient.send(tokenUrl, FORM, poll, null);
            JsonObject answer = polled.json();
            if (polled.statusCode() == 200 && answer.has("access_token")) {
                return answer.get("access_token").getAsString();
            }
            String error = text(answer, "error", "HTTP " + polled.statusCode());
            switch (error) {
                case "authorization_pending" -> { }
                // The extra wait persists for the rest of the loop. For example, 5 seconds becomes
                // 10 after one `slow_down`, and 15 after a second.
                case "slow_down" -> interval += SLOW_DOWN_SECONDS;
                case "expired_token" -> throw expired();
                case "authorization_declined" -> throw new IOException(
                        "The sign-in was declined. Click Sign in with Microsoft to try again.");
                default -> throw new IOException("Microsoft sign-in failed (" + error + "). Try again.");
            }
        }
        // Reached when the deadline passes while the server still reports the sign-in as pending.
        throw expired();
    }

    private static Account minecraftAccount(String rpsTicket, Consumer<String> status) throws IOException {
        status.accept("Signing in to Xbox Live...");
        JsonObject xboxLive = success(ServiceClient.send(XBOX_LIVE_URL, JSON, GSON.toJson(Map.of(
                "Properties", Map.of(
                        "AuthMethod", "RPS",
                        "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", rpsTicket),
                "RelyingParty", "http://auth.xboxlive.com",
                "TokenType", "JWT")), null), "Xbox Live");

        // The XSTS reply is checked by hand first, because a 401 carries an `XErr` code that
        // explains the refusal.
        ServiceClient.Response authorized = ServiceClient.send(XSTS_URL, JSON, GSON.toJson(Map.of(
                "Properties", Map.of(
                        "SandboxId", "RETAIL",
                        "UserTokens", List.of(xboxLive.get("Token").getAsString())),
                "RelyingParty", "rp://api.minecraftservices.com/",
                "TokenType", "JWT")), null);
        // Only the two known `XErr` codes get specific messages. Any other 401 falls through to
        // the generic message from `success`.
        if (authorized.statusCode() == 401) {
            JsonObject refusal = authorized.json();
            long reason = refusal.has("XErr") ? refusal.get("XErr").getAsLong() : 0;
            if (reason == NO_XBOX_PROFILE) {
                throw new IOException("This Microsoft account has no Xbox profile. Create one at xbox.com, "
                        + "then sign in again.");
            }
            if (reason == CHILD_ACCOUNT) {
                throw new IOException("This is a child account. An adult must add it to a Microsoft family "
                        + "before it can play.");
            }
        }
        JsonObject xsts = success(authorized, "Xbox security token");
        // The user hash from the first `xui` claim is paired with the XSTS token to form the
        // identity token "XBL3.0 x=<uhs>;<token>".
        String userHash = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                .get(0).getAsJsonObject().get("uhs").getAsString();

        status.accept("Signing in to Minecraft...");
        JsonObject login = success(ServiceClient.send(MINECRAFT_LOGIN_URL, JSON, GSON.toJson(Map.of(
                "identityToken", "XBL3.0 x=" + userHash + ";" + xsts.get("Token").getAsString())), null),
                "Minecraft sign-in");
        String accessToken = login.get("access_token").getAsString();

        // The Minecraft access token is sent as a bearer token. This same token is later handed to
        // the game.
        ServiceClient.Response profileResponse =
                ServiceClient.send(MINECRAFT_PROFILE_URL, null, null, "Bearer " + accessToken);
        // A 404 is reported as not owning the game, rather than as a generic refusal.
        if (profileResponse.statusCode() == 404) {
            throw new IOException("This Microsoft account does not own Minecraft Java Edition.");
        }
        JsonObject profile = success(profileResponse, "Minecraft profile");
        // The profile id is 32 hex characters without dashes. The regex re-inserts dashes in
        // 8-4-4-4-12 groups so `UUID.fromString` accepts it, for example
        // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
        UUID uuid = UUID.fromString(profile.get("id").getAsString()
                .replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
        return new Account(profile.get("name").getAsString(), uuid, accessToken, Account.MICROSOFT_USER_TYPE);
    }

    /**
     * Any status other than 200 throws with the step's name, so the caller sees which stage
     * refused.
     */
    private static JsonObject success(ServiceClient.Response response, String step) throws IOException {
        if (response.statusCode() != 200) {
            throw new IOException(step + " refused the sign-in (HTTP " + response.statusCode()
                    + "). Try signing in again.");
        }
        return response.json();
    }

    private static IOException expired() {
        return new IOException("The sign-in code expired before it was entered. Click Sign in with Microsoft again.");
    }

    private static String text(JsonObject object, String member, String fallback) {
        return object.has(member) ? object.get(member).getAsString() : fallback;
    }

    /**
     * Keys and values are URL-encoded with UTF-8, so the scope "XboxLive.signin offline_access" is
     * sent as "XboxLive.signin+offline_access".
     */
    private static String form(Map<String, String> fields) {
        return fields.entrySet().stream()
                .map(field -> URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
