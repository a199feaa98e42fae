/*
 * STAND-IN for the AI chat endpoint that AiClient posts to. The real server is the maker's and
 * can't be had here, so this small HTTPS server answers the same protocol from the request alone:
 * a POST of {model_key, thinking_strength, search_enabled, messages:[{role, content}],
 * attachments?:[{kind:"image", name, data:"data:<mime>;base64,..."}]} gets {"ok":true,
 * "message":"..."}; a request it can't read gets {"ok":false} (or a non-2xx status).
 * - "请只回复：X" is answered with X (AiClient.testConnection).
 * - A draft request ("联系人：…\n收到的消息：…") gets one line of JSON {action, category, reply}:
 *   a greeting or celebration message gets "draft" with the template that the instruction
 *   carries; anything else gets "ignore".
 * - An image attachment is decoded; a PNG or JPEG gets a draft naming its type and pixel size,
 *   anything else gets "ignore".
 * It serves HTTPS on 127.0.0.1 with the keystore that the build makes with keytool.
 * Start: see README ("The AI endpoint stand-in").
 */
package aiendpoint;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AiEndpointStub {
    static final String PASSWORD = "changeit";
    private static final Pattern ECHO = Pattern.compile("^请只回复：(.+)$", Pattern.DOTALL);
    private static final Pattern TEMPLATE =
            Pattern.compile("优先参考这句话：(.*?)。只输出单行JSON", Pattern.DOTALL);
    private static final Pattern GREETING =
            Pattern.compile("祝|生日|快乐|恭喜|新年|节日|周年|新婚|福");
    private static final Pattern DATA_URL =
            Pattern.compile("^data:([^;,]+);base64,(.*)$", Pattern.DOTALL);

    private final HttpsServer server;

    private AiEndpointStub(HttpsServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public static AiEndpointStub start(int port, String keystorePath) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystorePath)) {
            keys.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", AiEndpointStub::serve);
        server.start();
        return new AiEndpointStub(server);
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/api/chat";
    }

    public void stop() {
        server.stop(0);
    }

    /** Port from -Dstub.port (8443), keystore from -Dstub.keystore (the build's). */
    public static void main(String[] args) throws Exception {
        AiEndpointStub stub = start(Integer.getInteger("stub.port", 8443),
                System.getProperty("stub.keystore", "target/stub-tls/server.p12"));
        System.out.println("AI endpoint stand-in at " + stub.url());
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"ok\":false}";
        } else {
            String request;
            try (InputStream input = exchange.getRequestBody()) {
                request = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            body = answer(request);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    static String answer(String request) {
        try {
            JSONObject body = new JSONObject(request);
            String content = body.getJSONArray("messages").getJSONObject(0).getString("content");
            String message = reply(content, body.optJSONArray("attachments"));
            if (message == null) {
                return "{\"ok\":false}";
            }
            return new JSONObject().put("ok", true).put("message", message).toString();
        } catch (JSONException | RuntimeException unreadable) {
            return "{\"ok\":false}";
        }
    }

    private static String reply(String content, JSONArray attachments) throws JSONException {
        Matcher echo = ECHO.matcher(content.trim());
        if (echo.matches()) {
            return echo.group(1).trim();
        }
        Matcher template = TEMPLATE.matcher(content);
        if (!template.find()) {
            return null;
        }
        if (attachments != null && attachments.length() > 0) {
            JSONObject image = attachments.getJSONObject(0);
            String described = "image".equals(image.optString("kind"))
                    ? describeImage(image.optString("data")) : null;
            return described == null
                    ? decision("ignore", "无法识别的图片", "")
                    : decision("draft", "图片", "收到你发来的图片（" + described + "），谢谢分享！");
        }
        int marker = content.indexOf("收到的消息：");
        if (marker < 0) {
            return null;
        }
        String received = content.substring(marker + "收到的消息：".length());
        return GREETING.matcher(received).find()
                ? decision("draft", "祝福", template.group(1).trim())
                : decision("ignore", "无需回复", "");
    }

    private static String decision(String action, String category, String reply)
            throws JSONException {
        return new JSONObject().put("action", action).put("category", category)
                .put("reply", reply).toString();
    }

    /** "PNG，40×30 像素" for a decodable PNG or JPEG; null for anything else. */
    private static String describeImage(String dataUrl) {
        Matcher parts = DATA_URL.matcher(dataUrl);
        if (!parts.matches()) {
            return null;
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(parts.group(2))))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            String format = reader.getFormatName().toUpperCase();
            if (!format.equals("PNG") && !format.equals("JPEG")) {
                return null;
            }
            reader.setInput(input);
            BufferedImage decoded = reader.read(0);
            reader.dispose();
            return format + "，" + decoded.getWidth() + "×" + decoded.getHeight() + " 像素";
        } catch (IOException | IllegalArgumentException undecodable) {
            return null;
        }
    }
}
