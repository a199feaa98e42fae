/*
 * Validates the chat endpoint address and sends JSON to it over HTTPS only. normalize trims the
 * input and rewrites the one legacy plain-HTTP address to DEFAULT_API. requireHttps runs normalize
 * and then rejects anything but a well-formed HTTPS URL. openConnection and postJson both go
 * through requireHttps, so every request gets the same check. Redirects are turned off, so a 3xx
 * reply becomes an error instead of being followed, and TLS and timeout failures become
 * IOExceptions with user-facing messages.
 */
package com.alrelix.draftassistant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

final class EndpointPolicy {
    /**
     * Also used by SettingsStore as the default when no address is stored.
     */
    static final String DEFAULT_API = "https://203.0.113.10/api/chat.php";
    private static final String LEGACY_API = "http://203.0.113.10/api/chat.php";
    private static final String INVALID_ENDPOINT =
            "请输入有效的 HTTPS 接口地址，不能包含用户名、密码或 #片段。";

    private EndpointPolicy() {
    }

    /**
     * Null becomes "". Only an exact match of LEGACY_API after trimming is rewritten; every other
     * value, including other http URLs, comes back unchanged, so callers that need HTTPS must use
     * requireHttps.
     */
    static String normalize(String rawApi) {
        String url = rawApi == null ? "" : rawApi.trim();
        if (LEGACY_API.equals(url)) {
            return DEFAULT_API;
        }
        return url;
    }

    static String requireHttps(String rawApi) {
        String url = normalize(rawApi);
        try {
            // Only HTTPS URLs with a host, a valid port and no user info or fragment are accepted.
            URI uri = new URI(url).parseServerAuthority();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getHost().isEmpty()
                    || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null
                    || uri.getPort() == 0
                    || uri.getPort() < -1
                    || uri.getPort() > 65535
                    || uri.getRawAuthority().endsWith(":")) {
                throw new IllegalArgumentException(INVALID_ENDPOINT);
            }
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(INVALID_ENDPOINT);
        }
    }

    static HttpURLConnection openConnection(String rawApi) throws IOException {
        URI endpoint = URI.create(requireHttps(rawApi));
        HttpURLConnection connection =
                (HttpURLConnection) endpoint.toURL().openConnection();
        // With redirects off, a request can never move to a URL that requireHttps has not checked;
        // postJson reports the 3xx through httpError.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    static String postJson(String rawApi, String jsonBody) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(rawApi);
            // Both timeouts are in milliseconds: 15 s to connect, 60 s to read.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty(
                    "Content-Type",
                    "application/json; charset=utf-8");
            byte[] payload = jsonBody.getBytes(StandardCharsets.UTF_8);
            // This must be set before getOutputStream. It sends a Content-Length of the UTF-8 byte
            // count, not the char count.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            // On a non-2xx status the method throws before it reads any body, so the error body is
            // dropped.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException(httpError(code));
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            connection.getInputStream(),
                            StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                // readLine strips line terminators, so a multi-line body is joined with no
                // separators.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            }
        } catch (SSLException e) {
            throw new IOException("HTTPS 证书或主机校验失败，请检查服务器证书；不会改用 HTTP。");
        } catch (SocketTimeoutException e) {
            throw new IOException("AI 接口连接超时，请检查网络后重试。");
        } finally {
            // connection is still null if openConnection failed. An IllegalArgumentException from
            // requireHttps passes out as it is, not as an IOException.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Example: 301 gets the "use the final HTTPS address" hint, while 404 or 500 gets the generic
     * retry message.
     */
    static String httpError(int code) {
        if (code >= 300 && code < 400) {
            return "AI 接口返回 HTTP " + code + "，请使用最终 HTTPS 接口地址；助手不会自动跳转。";
        }
        return "AI 接口返回 HTTP " + code + "，请检查服务器状态后重试。";
    }
}
