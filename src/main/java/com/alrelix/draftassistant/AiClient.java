/*
 * Turns an incoming chat message or image into a DraftDecision by asking a remote AI endpoint
 * whether a polite reply should be drafted. Text first passes a local keyword filter that can skip
 * the network entirely. Both paths build one user message from a fixed instruction (which embeds
 * the stored celebration template) plus the prompt, and post it as JSON through
 * EndpointPolicy.postJson to the configured URL. The response needs ok=true and a string message,
 * which is parsed as one-line JSON or, failing that, cleaned up as a plain-text reply. Network and
 * format failures surface as IOException rather than as an ignore decision.
 */
package com.alrelix.draftassistant;

import android.util.Base64;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AiClient {
    /**
     * Settings are read again on every request, so a changed model, URL or template takes effect
     * on the next call without building a new client.
     */
    private final SettingsStore settings;

    AiClient(SettingsStore settings) {
        this.settings = settings;
    }

    DraftDecision decideText(String sender, String message) throws Exception {
        // A filter hit returns an ignore decision with empty reply and raw text, and sends no
        // request at all.
        if (looksUnsafeOrUnnecessary(message)) {
            return new DraftDecision(false, "本地忽略", "", "");
        }
        String prompt = "联系人：" + sender + "\n收到的消息：" + message;
        return requestDecision(prompt, null);
    }

    DraftDecision decideImage(String sender, String mimeType, byte[] imageBytes) throws Exception {
        // NO_WRAP keeps the base64 text free of line breaks, so the data URL stays one unbroken
        // string.
        String dataUrl = "data:" + mimeType + ";base64," +
                Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        String prompt = "这是联系人“" + sender + "”发来的图片。请理解图片内容，判断是否适合生成礼貌回复。";
        return requestDecision(prompt, dataUrl);
    }

    String testConnection() throws Exception {
        // Uses the same model settings as real requests, so a text reply confirms that the URL,
        // the JSON shape and the ok flag all work.
        JSONObject body = baseBody();
        JSONArray messages = new JSONArray();
        messages.put(new JSONObject().put("role", "user").put("content", "请只回复：连接成功"));
        body.put("messages", messages);
        return responseMessage(post(body));
    }

    private DraftDecision requestDecision(String userPrompt, String imageDataUrl) throws Exception {
        // The instruction and the prompt travel together in a single user message; no separate
        // system role is sent.
        String instruction = "你现在执行微信草稿判断任务。你只判断当前消息是否需要礼貌回复，"
                + "并拟定一条自然、简短、不冒犯的中文草稿。绝不声称已经发送，绝不要求自动点击发送。"
                + "庆祝或祝福类优先参考这句话："
                + settings.celebrationTemplate()
                + "。只输出单行JSON，不要Markdown："
                + "{\"action\":\"draft或ignore\",\"category\":\"分类\",\"reply\":\"草稿，忽略时为空\"}。"
                + "广告、验证码、系统通知、无法确认内容的图片应当ignore。";

        JSONArray messages = new JSONArray();
        messages.put(new JSONObject()
                .put("role", "user")
                .put("content", instruction + "\n\n" + userPrompt));

        JSONObject body = baseBody();
        body.put("messages", messages);
        // The image goes in a separate attachments array, never inside messages, and only when a
        // data URL was given.
        if (imageDataUrl != null) {
            JSONArray attachments = new JSONArray();
            attachments.put(new JSONObject()
                    .put("kind", "image")
                    .put("name", "wechat-shared-image.jpg")
                    .put("data", imageDataUrl));
            body.put("attachments", attachments);
        }

        String raw = responseMessage(post(body));
        // JSON that is malformed between the braces becomes an IOException carrying a user-facing
        // message.
        try {
            return parseDecision(raw);
        } catch (JSONException malformed) {
            throw new IOException("AI 返回的草稿格式无效，请稍后重试。");
        }
    }

    private JSONObject baseBody() throws JSONException {
        return new JSONObject()
                .put("model_key", settings.model())
                .put("thinking_strength", settings.thinking())
                .put("search_enabled", false);
    }

    private JSONObject post(JSONObject body) throws Exception {
        // Transport is left to EndpointPolicy; a response body that is not a JSON object becomes
        // an IOException.
        String responseText = EndpointPolicy.postJson(settings.apiUrl(), body.toString());
        try {
            return new JSONObject(responseText);
        } catch (JSONException invalid) {
            throw new IOException("AI 接口未返回有效 JSON，请检查 HTTPS 地址和服务配置。");
        }
    }

    private static String responseMessage(JSONObject response) throws IOException {
        // Only a Boolean true passes; a missing key or the string "true" is rejected.
        if (!Boolean.TRUE.equals(response.opt("ok"))) {
            throw new IOException("AI 服务未完成请求，请在聚慧AI网页检查服务状态后重试。");
        }
        Object message = response.opt("message");
        if (!(message instanceof String)) {
            throw new IOException("AI 接口返回格式无效，缺少文字回复。");
        }
        return (String) message;
    }

    private static DraftDecision parseDecision(String raw) throws JSONException {
        // Takes the span from the first '{' to the last '}', so "OK {...} thanks" parses just the
        // object. A missing action defaults to ignore. A draft results only for action "draft"
        // (any case) with a non-empty trimmed reply, and raw keeps the full text.
        int start = raw.indexOf('{');
        int end = raw.lastIndexOf('}');
        if (start >= 0 && end > start) {
            JSONObject object = new JSONObject(raw.substring(start, end + 1));
            String action = object.optString("action", "ignore");
            String reply = object.optString("reply", "").trim();
            return new DraftDecision(
                    "draft".equalsIgnoreCase(action) && !reply.isEmpty(),
                    object.optString("category", ""),
                    reply,
                    raw);
        }
        // With no brace pair, the whole cleaned text becomes the reply, and any non-empty result
        // counts as a draft.
        String fallback = cleanFallbackReply(raw);
        return new DraftDecision(!fallback.isEmpty(), "AI 建议", fallback, raw);
    }

    private static boolean looksUnsafeOrUnnecessary(String message) {
        // Spaces are removed and the text lowercased first, so "退订回T" and spaced-out codes still
        // match. The code rule needs one of the keywords followed later by a run of 4 to 8 digits.
        String compact = message.replace(" ", "").toLowerCase(Locale.ROOT);
        return compact.matches("(?s).*(?:验证码|校验码|动态口令|登录代码|支付密码).*\\d{4,8}.*")
                || compact.contains("退订回t") || compact.contains("广告")
                || compact.startsWith("[链接]") || compact.startsWith("[文件]");
    }

    private static String cleanFallbackReply(String raw) {
        if (raw == null) return "";
        // Strips a leading code fence (optionally tagged json), a trailing fence and a leading
        // "可以这样回复…" preface ending in a full-width or ASCII colon.
        String cleaned = raw.trim()
                .replaceFirst("(?s)^```(?:json)?\\s*", "")
                .replaceFirst("(?s)\\s*```$", "")
                .replaceFirst("^可以这样回复[^：:]*[：:]\\s*", "")
                .trim();
        // Removes one pair of surrounding quotes, curly or straight, only when both ends match.
        if ((cleaned.startsWith("“") && cleaned.endsWith("”"))
                || (cleaned.startsWith("\"") && cleaned.endsWith("\""))) {
            cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        }
        // Caps the reply at 600 characters and trims again after cutting.
        if (cleaned.length() > 600) {
            cleaned = cleaned.substring(0, 600).trim();
        }
        return cleaned;
    }
}
