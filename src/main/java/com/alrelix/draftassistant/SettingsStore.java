/*
 * Stores the assistant's user settings in a private SharedPreferences file and supplies a default
 * for each key when it is absent. Getters return the stored value or its default. save writes all
 * editable fields in one batch after EndpointPolicy.requireHttps checks the URL, and apiUrl
 * migrates a stored legacy address through EndpointPolicy.normalize. senderAllowed checks a sender
 * name against the whitelist text.
 */
package com.alrelix.draftassistant;

import android.content.Context;
import android.content.SharedPreferences;

final class SettingsStore {
    static final String DEFAULT_API = EndpointPolicy.DEFAULT_API;
    static final String DEFAULT_TEMPLATE =
            "谢谢你的祝福！也祝你一切顺利，每天都有好心情。";

    private static final String NAME = "alrelix_draft_settings";
    private final SharedPreferences prefs;

    SettingsStore(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    boolean enabled() {
        return prefs.getBoolean("enabled", true);
    }

    boolean textEnabled() {
        return prefs.getBoolean("text_enabled", true);
    }

    boolean imageEnabled() {
        return prefs.getBoolean("image_enabled", true);
    }

    boolean autoOpenWechat() {
        return prefs.getBoolean("auto_open_wechat", false);
    }

    void setEnabled(boolean value) {
        prefs.edit().putBoolean("enabled", value).apply();
    }

    void setAutoOpenWechat(boolean value) {
        prefs.edit().putBoolean("auto_open_wechat", value).apply();
    }

    String apiUrl() {
        // If normalize changes the stored value (the legacy address, or surrounding whitespace),
        // the new form is written back, so the migration happens once. No HTTPS check runs here;
        // only save validates.
        String saved = prefs.getString("api_url", DEFAULT_API);
        String normalized = EndpointPolicy.normalize(saved);
        if (!normalized.equals(saved)) {
            prefs.edit().putString("api_url", normalized).apply();
        }
        return normalized;
    }

    String model() {
        return prefs.getString("model", "deepseek-v4-flash");
    }

    String thinking() {
        return prefs.getString("thinking", "low");
    }

    String celebrationTemplate() {
        return prefs.getString("celebration_template", DEFAULT_TEMPLATE);
    }

    String whitelistText() {
        return prefs.getString("whitelist", "");
    }

    void save(boolean enabled, boolean textEnabled, boolean imageEnabled,
              String apiUrl, String model, String thinking,
              String celebrationTemplate, String whitelist) {
        // Validation comes first: an invalid URL throws IllegalArgumentException and nothing is
        // saved. celebrationTemplate and whitelist must be non-null because they are trimmed,
        // while model and thinking are stored as given.
        String normalizedApiUrl = EndpointPolicy.requireHttps(apiUrl);
        prefs.edit()
                .putBoolean("enabled", enabled)
                .putBoolean("text_enabled", textEnabled)
                .putBoolean("image_enabled", imageEnabled)
                .putString("api_url", normalizedApiUrl)
                .putString("model", model)
                .putString("thinking", thinking)
                .putString("celebration_template",
                        celebrationTemplate.trim())
                .putString("whitelist", whitelist.trim())
                .apply();
    }

    boolean senderAllowed(String sender) {
        // An empty whitelist allows every sender. sender must be non-null.
        String raw = whitelistText().trim();
        if (raw.isEmpty()) {
            return true;
        }
        // Entries are split on an ASCII comma, a full-width comma or a newline, and the empty
        // items left by adjacent separators are skipped. Matching is by substring, so entry "team"
        // allows sender "team A".
        for (String item : raw.split("[,，\\n]")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty() && sender.contains(trimmed)) {
                return true;
            }
        }
        return false;
    }
}
