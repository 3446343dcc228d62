/*
 * STAND-IN for Mojang's download servers, the Fabric Maven repository and the Microsoft / Xbox Live / Minecraft
 * sign-in chain, for tests and tries on this machine. The game in the jars it serves is a stand-in too: it prints
 * the arguments it got and exits 0. Run: java stubs/OnlineServices.java <port, 0 for any> [profile name]
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class OnlineServices {
    private static final String GAME_SOURCE = """
            package %s;

            public final class %s {
                public static void main(String[] arguments) {
                    System.out.println("Stand-in game %s started with: " + String.join(" ", arguments));
                }
            }
            """;
    private static final List<String> GAME_CLASSES =
            List.of("net.minecraft.client.main.Main", "net.fabricmc.loader.impl.launch.knot.KnotClient");
    private static final String LIBRARIES = "https://libraries.minecraft.net/";
    private static final String CUSTOM_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    private static final String BUILT_IN_GRANT = "device_code";
    private static final String USER_HASH = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> gameClasses = new LinkedHashMap<>();
    private final String profileName;
    private final Map<String, Integer> pendingDeviceCodes = new ConcurrentHashMap<>();
    private final Map<String, String> deviceCodeGrants = new ConcurrentHashMap<>();
    private final Map<String, String> microsoftTokens = new ConcurrentHashMap<>();
    private final Set<String> xboxTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> xstsTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> minecraftTokens = ConcurrentHashMap.newKeySet();

    private OnlineServices(String profileName) throws IOException {
        this.profileName = profileName;
        compileGame();
        String asm = library("org.ow2.asm:asm:9.3");
        String natives = nativesLibrary("org.lwjgl.lwjgl:lwjgl-platform:2.9.4");
        List<String> manifestEntries = List.of(
                version("1.21.1", "release", "2024-08-08T12:24:45+00:00", "17", asm, false),
                version("24w14a", "snapshot", "2024-04-03T12:24:45+00:00", "17", asm, false),
                version("1.12.2", "release", "2017-09-18T08:39:46+00:00", "1.12", asm + "," + natives, true));
        files.put("/mc/game/version_manifest_v2.json", ("{\"latest\":{\"release\":\"1.21.1\",\"snapshot\":\"24w14a\"},"
                + "\"versions\":[" + String.join(",", manifestEntries) + "]}").getBytes(StandardCharsets.UTF_8));
        files.put("/net/fabricmc/fabric-loader/0.16.9/fabric-loader-0.16.9.jar", jar(gameClasses, "fabric-loader"));
        files.put("/org/ow2/asm/asm/9.6/asm-9.6.jar", jar(Map.of(), "asm 9.6"));
    }

    public static void main(String[] arguments) throws IOException {
        int port = arguments.length > 0 ? Integer.parseInt(arguments[0]) : 0;
        OnlineServices services = new OnlineServices(arguments.length > 1 ? arguments[1] : "CTStandIn");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", services::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Stand-in services listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void compileGame() throws IOException {
        Path directory = Files.createTempDirectory("stand-in-game");
        List<String> compilerArguments = new ArrayList<>(List.of("-d", directory.toString()));
        for (String className : GAME_CLASSES) {
            int dot = className.lastIndexOf('.');
            Path source = directory.resolve(className.replace('.', '/') + ".java");
            Files.createDirectories(source.getParent());
            Files.writeString(source, GAME_SOURCE.formatted(
                    className.substring(0, dot), className.substring(dot + 1), className));
            compilerArguments.add(source.toString());
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, compilerArguments.toArray(String[]::new)) != 0) {
            throw new IOException("The stand-in game did not compile.");
        }
        for (String className : GAME_CLASSES) {
            String entry = className.replace('.', '/') + ".class";
            gameClasses.put(entry, Files.readAllBytes(directory.resolve(entry)));
        }
    }

    private String version(String id, String type, String time, String assets, String libraries, boolean legacy)
            throws IOException {
        String client = download("https://piston-data.mojang.com/v1/objects/%s/client.jar",
                jar(gameClasses, "client " + id));
        String arguments = legacy
                ? "\"minecraftArguments\":\"--username ${auth_player_name} --version ${version_name} "
                + "--gameDir ${game_directory} --assetsDir ${assets_root} --assetIndex ${assets_index_name} "
                + "--uuid ${auth_uuid} --accessToken ${auth_access_token} --userType ${user_type} "
                + "--versionType ${version_type}\""
                : """
                "arguments":{"game":["--username","${auth_player_name}","--version","${version_name}",
                "--gameDir","${game_directory}","--assetsDir","${assets_root}","--assetIndex","${assets_index_name}",
                "--uuid","${auth_uuid}","--accessToken","${auth_access_token}","--clientId","${clientid}",
                "--xuid","${auth_xuid}","--userType","${user_type}","--versionType","${version_type}",
                {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"},
                {"rules":[{"action":"allow","features":{"has_custom_resolution":true}}],
                "value":["--width","${resolution_width}","--height","${resolution_height}"]}],
                "jvm":[{"rules":[{"action":"allow","os":{"name":"osx"}}],"value":["-XstartOnFirstThread"]},
                "-Djava.library.path=${natives_directory}","-Dminecraft.launcher.brand=${launcher_name}",
                "-Dminecraft.launcher.version=${launcher_version}","-cp","${classpath}"]}""";
        String json = """
                {"id":"%s","type":"%s","time":"%s","releaseTime":"%s","mainClass":"net.minecraft.client.main.Main",
                "assets":"%s","assetIndex":%s,"downloads":{"client":%s},
                "javaVersion":{"component":"java-runtime-delta","majorVersion":17},"libraries":[%s],%s}"""
                .formatted(id, type, time, time, assets, assetIndex(assets), client, libraries, arguments);
        byte[] content = json.getBytes(StandardCharsets.UTF_8);
        String path = "/v1/packages/" + sha1(content) + "/" + id + ".json";
        files.put(path, content);
        return """
                {"id":"%s","type":"%s","url":"https://piston-meta.mojang.com%s","time":"%s","releaseTime":"%s",
                "sha1":"%s","complianceLevel":1}""".formatted(id, type, path, time, time, sha1(content));
    }

    private String assetIndex(String id) throws IOException {
        StringBuilder objects = new StringBuilder();
        for (String name : List.of("icons/icon_16x16.png", "minecraft/lang/en_us.json")) {
            byte[] content = ("stand-in asset " + name + " of index " + id).getBytes(StandardCharsets.UTF_8);
            String hash = sha1(content);
            files.put("/" + hash.substring(0, 2) + "/" + hash, content);
            objects.append(objects.length() == 0 ? "" : ",")
                    .append("\"%s\":{\"hash\":\"%s\",\"size\":%d}".formatted(name, hash, content.length));
        }
        byte[] index = ("{\"objects\":{" + objects + "}}").getBytes(StandardCharsets.UTF_8);
        String description = download("https://piston-meta.mojang.com/v1/packages/%s/" + id + ".json", index);
        return description.replaceFirst("\\{", "{\"id\":\"" + id + "\",\"totalSize\":" + index.length + ",");
    }

    private String library(String name) throws IOException {
        return "{\"name\":\"" + name + "\",\"downloads\":{\"artifact\":"
                + artifact(mavenPath(name.split(":")), jar(Map.of(), name)) + "}}";
    }

    private String nativesLibrary(String name) throws IOException {
        String path = mavenPath(name.split(":"));
        List<String> classifiers = new ArrayList<>();
        for (String classifier : List.of("natives-linux", "natives-osx", "natives-windows-64", "natives-windows-32")) {
            byte[] nativeJar = jar(Map.of("lwjgl-" + classifier + ".native",
                    classifier.getBytes(StandardCharsets.UTF_8)), name + ":" + classifier);
            classifiers.add("\"" + classifier + "\":" + artifact(path.replace(".jar", "-" + classifier + ".jar"), nativeJar));
        }
        return "{\"name\":\"" + name + "\",\"downloads\":{\"classifiers\":{" + String.join(",", classifiers) + "}},"
                + "\"natives\":{\"linux\":\"natives-linux\",\"osx\":\"natives-osx\","
                + "\"windows\":\"natives-windows-${arch}\"},\"extract\":{\"exclude\":[\"META-INF/\"]}}";
    }

    private String artifact(String path, byte[] content) {
        files.put("/" + path, content);
        return "{\"path\":\"%s\",\"sha1\":\"%s\",\"size\":%d,\"url\":\"%s\"}"
                .formatted(path, sha1(content), content.length, LIBRARIES + path);
    }

    /** Serves content under the official URL pattern (with %s for its SHA-1) and describes it. */
    private String download(String urlPattern, byte[] content) {
        String url = urlPattern.formatted(sha1(content));
        files.put(url.replaceFirst("https://[^/]+", ""), content);
        return "{\"sha1\":\"%s\",\"size\":%d,\"url\":\"%s\"}".formatted(sha1(content), content.length, url);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Files are looked up by path alone, with scheme and host stripped when they were stored,
        // so one loopback server answers for every host; the real files are served from separate
        // hosts such as piston-data, piston-meta and libraries.minecraft.net.
        byte[] file = files.get(path);
        try {
            if (file != null && exchange.getRequestMethod().equals("GET")) {
                respond(exchange, 200, file);
                return;
            }
            switch (path) {
                case "/consumers/oauth2/v2.0/devicecode" -> startDeviceCode(exchange, CUSTOM_GRANT,
                        "https://microsoft.com/devicelogin", true);
                case "/oauth20_connect.srf" -> startDeviceCode(exchange, BUILT_IN_GRANT,
                        "https://www.microsoft.com/link", false);
                case "/consumers/oauth2/v2.0/token", "/oauth20_token.srf" -> pollToken(exchange, form(body));
                case "/user/authenticate" -> xboxLive(exchange, body);
                case "/xsts/authorize" -> xsts(exchange, body);
                case "/authentication/login_with_xbox" -> minecraftLogin(exchange, body);
                case "/minecraft/profile" -> profile(exchange);
                default -> respond(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException exception) {
            respond(exchange, 400, "{\"error\":\"invalid_request\"}");
        }
    }

    private void startDeviceCode(HttpExchange exchange, String grant, String verificationUri, boolean message)
            throws IOException {
        String deviceCode = UUID.randomUUID().toString();
        String userCode = deviceCode.substring(0, 8).toUpperCase();
        pendingDeviceCodes.put(deviceCode, 1);
        deviceCodeGrants.put(deviceCode, grant);
        String text = "To sign in, use a web browser to open the page " + verificationUri
                + " and enter the code " + userCode + " to authenticate.";
        respond(exchange, 200, "{\"device_code\":\"%s\",\"user_code\":\"%s\",\"verification_uri\":\"%s\","
                .formatted(deviceCode, userCode, verificationUri) + "\"expires_in\":900,\"interval\":1"
                + (message ? ",\"message\":\"" + text + "\"}" : "}"));
    }

    private void pollToken(HttpExchange exchange, Map<String, String> form) throws IOException {
        String deviceCode = form.getOrDefault("device_code", "");
        Integer pendingPolls = pendingDeviceCodes.get(deviceCode);
        // Codes never time out here despite expires_in 900: expired_token comes only for an
        // unknown or already redeemed code, whereas Microsoft's device-code sign-in also returns
        // it once the code has expired.
        if (pendingPolls == null) {
            respond(exchange, 400, "{\"error\":\"expired_token\"}");
        } else if (!deviceCodeGrants.get(deviceCode).equals(form.get("grant_type"))) {
            respond(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else if (pendingPolls > 0) {
            pendingDeviceCodes.put(deviceCode, pendingPolls - 1);
            respond(exchange, 400, "{\"error\":\"authorization_pending\"}");
        } else {
            pendingDeviceCodes.remove(deviceCode);
            String token = "microsoft-" + UUID.randomUUID();
            microsoftTokens.put(token, deviceCodeGrants.remove(deviceCode).equals(CUSTOM_GRANT) ? "d" : "t");
            respond(exchange, 200, "{\"token_type\":\"bearer\",\"expires_in\":3600,\"access_token\":\"" + token + "\"}");
        }
    }

    private void xboxLive(HttpExchange exchange, String body) throws IOException {
        Matcher ticket = Pattern.compile("\"RpsTicket\"\\s*:\\s*\"([dt])=([^\"]+)\"").matcher(body);
        boolean valid = ticket.find() && ticket.group(1).equals(microsoftTokens.get(ticket.group(2)));
        respondToken(exchange, valid, xboxTokens, "xbl-");
    }

    private void xsts(HttpExchange exchange, String body) throws IOException {
        Matcher userToken = Pattern.compile("\"UserTokens\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(body);
        respondToken(exchange, userToken.find() && xboxTokens.contains(userToken.group(1)), xstsTokens, "xsts-");
    }

    private void respondToken(HttpExchange exchange, boolean valid, Set<String> issued, String prefix)
            throws IOException {
        if (!valid) {
            respond(exchange, 401, "{\"XErr\":0,\"Message\":\"invalid token\"}");
            return;
        }
        String token = prefix + UUID.randomUUID();
        issued.add(token);
        respond(exchange, 200, "{\"Token\":\"%s\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"%s\"}]}}"
                .formatted(token, USER_HASH));
    }

    private void minecraftLogin(HttpExchange exchange, String body) throws IOException {
        Matcher identity = Pattern.compile("\"identityToken\"\\s*:\\s*\"XBL3\\.0 x=([^;]+);([^\"]+)\"").matcher(body);
        if (!identity.find() || !identity.group(1).equals(USER_HASH) || !xstsTokens.contains(identity.group(2))) {
            respond(exchange, 401, "{\"error\":\"UNAUTHORIZED\"}");
            return;
        }
        String token = "minecraft-" + UUID.randomUUID();
        minecraftTokens.add(token);
        respond(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":86400,\"access_token\":\"" + token + "\"}");
    }

    private void profile(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!minecraftTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            respond(exchange, 401, "{\"error\":\"UNAUTHORIZED\"}");
            return;
        }
        // The id is a name-based UUID of the configured profile name, and skins and capes are
        // always empty, while the real profile service returns the account's own UUID and its
        // skins.
        String id = UUID.nameUUIDFromBytes(profileName.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        respond(exchange, 200, "{\"id\":\"%s\",\"name\":\"%s\",\"skins\":[],\"capes\":[]}".formatted(id, profileName));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        respond(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] content) throws IOException {
        exchange.sendResponseHeaders(status, content.length);
        exchange.getResponseBody().write(content);
        exchange.close();
    }

    private static String mavenPath(String[] coordinates) {
        return coordinates[0].replace('.', '/') + "/" + coordinates[1] + "/" + coordinates[2] + "/"
                + coordinates[1] + "-" + coordinates[2] + ".jar";
    }

    /** A jar with the given entries, a manifest and a marker naming it, with fixed times so its SHA-1 is stable. */
    private static byte[] jar(Map<String, byte[]> entries, String marker) throws IOException {
        Map<String, byte[]> content = new LinkedHashMap<>();
        content.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
        content.putAll(entries);
        content.put("stand-in.txt", marker.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : content.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(0);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (java.security.NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
