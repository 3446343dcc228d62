/*
 * Sends the launcher's HTTP requests through one shared HttpClient and returns their status code
 * and fully buffered body, or parses a body as a Gson JSON object. Each request passes through
 * address, which reads the services property again on every call, so setting it at runtime
 * redirects all later requests. download builds on send for GETs that must answer 200. parseJson,
 * also used by Response.json, turns any body that is not a JSON object into an IOException.
 */
package com.ct.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * HTTP calls to Mojang's and Microsoft's services. When the system property {@code ct.services} is set
 * (e.g. {@code http://127.0.0.1:8765}), every request goes to that address with the same path and query.
 */
final class ServiceClient {
    static final String SERVICES_PROPERTY = "ct.services";
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    record Response(int statusCode, byte[] body) {
        JsonObject json() throws IOException {
            return parseJson(body, "The answer (HTTP " + statusCode + ")");
        }
    }

    private ServiceClient() {
    }

    static URI address(String officialUrl) {
        String services = System.getProperty(SERVICES_PROPERTY, "").trim();
        if (services.isEmpty()) {
            return URI.create(officialUrl);
        }
        URI official = URI.create(officialUrl);
        String query = official.getRawQuery() == null ? "" : "?" + official.getRawQuery();
        return URI.create(services.replaceAll("/+$", "") + official.getRawPath() + query);
    }

    static JsonObject parseJson(byte[] content, String source) throws IOException {
        try {
            return JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new IOException(source + " is not a JSON object. Delete it or try again.", exception);
        }
    }

    static byte[] download(String url) throws IOException {
        Response response = send(url, null, null, null);
        if (response.statusCode() != 200) {
            throw new IOException("Could not download " + address(url) + ": HTTP " + response.statusCode()
                    + ". Check the network connection and try again.");
        }
        return response.body();
    }

    /** GET when body is null, else POST of body with the given content type. */
    static Response send(String url, String contentType, String body, String authorization) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(address(url))
                .timeout(Duration.ofMinutes(2));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (body == null) {
            request.GET();
        } else {
            request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        }
        try {
            HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            return new Response(response.statusCode(), response.body());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that catching the exception cleared, so the caller's
            // thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("The request to " + address(url) + " was interrupted.", exception);
        } catch (IOException exception) {
            // Timeouts land here too, because HttpTimeoutException extends IOException.
            throw new IOException("Could not reach " + address(url) + ". Check the network connection and try again.",
                    exception);
        }
    }
}
