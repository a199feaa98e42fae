/*
 * Persists the notification listener's status, counters and a short-lived list of recently handled
 * notification fingerprints in a private SharedPreferences file. Lifecycle calls (started,
 * connected, disconnected, stopped) and per-notification calls (received, processed, ignored,
 * duplicate, error) bump counters and overwrite last_status, and diagnosticSummary turns them back
 * into display text. reserve and forget handle deduplication: reserve claims a fingerprint for
 * DEDUP_WINDOW_MS and forget releases it early. Every public method is synchronized on the
 * instance, so the counters' read-then-write steps don't interleave within one instance; separate
 * instances share the file but not the lock.
 */
package com.alrelix.draftassistant;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationListenerState {

    private static final String PREFS_NAME = "alrelix_listener_state";
    private static final String RECENT_KEY = "recent_notifications";
    /**
     * Caps the stored fingerprint list; once it is over the cap, the oldest entries are dropped
     * first.
     */
    private static final int MAX_RECENT = 64;
    /**
     * 10 × 60 × 1000 = 600,000 ms; readRecent drops any entry older than this.
     */
    private static final long DEDUP_WINDOW_MS = 10L * 60L * 1000L;

    private final SharedPreferences prefs;

    NotificationListenerState(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets connected to false until markConnected runs, so a restarted service does not report
     * itself as connected early.
     */
    synchronized void markServiceStarted() {
        prefs.edit()
                .putBoolean("connected", false)
                .putLong("service_started_at", System.currentTimeMillis())
                .remove("last_hash")
                .apply();
    }

    synchronized void markConnected() {
        prefs.edit()
                .putBoolean("connected", true)
                .putLong("connected_at", System.currentTimeMillis())
                .putString("last_status", "通知监听已连接")
                .apply();
    }

    synchronized void markDisconnected(String reason) {
        prefs.edit()
                .putBoolean("connected", false)
                .putLong("disconnected_at", System.currentTimeMillis())
                .putString("last_status", clean(reason))
                .apply();
    }

    synchronized void markServiceStopped() {
        prefs.edit()
                .putBoolean("connected", false)
                .putLong("service_stopped_at", System.currentTimeMillis())
                .putString("last_status", "通知监听服务已停止")
                .apply();
    }

    synchronized void markNotificationReceived(boolean recovered) {
        long now = System.currentTimeMillis();
        // Counters are read and rewritten in one step, and the synchronized modifier keeps two
        // calls from losing an increment. received_count counts every call; recovered_count counts
        // only recovered ones, so it never exceeds received_count.
        SharedPreferences.Editor editor = prefs.edit()
                .putLong("last_received_at", now)
                .putLong("received_count", prefs.getLong("received_count", 0) + 1)
                .putString("last_status", recovered ? "已补获最近的微信通知" : "已收到微信通知");
        if (recovered) {
            editor.putLong("recovered_count", prefs.getLong("recovered_count", 0) + 1);
        }
        editor.apply();
    }

    synchronized void markProcessed(String status) {
        // Removing last_error means diagnosticSummary stops showing the last error once any
        // notification is processed successfully.
        prefs.edit()
                .putLong("last_processed_at", System.currentTimeMillis())
                .putLong("processed_count", prefs.getLong("processed_count", 0) + 1)
                .putString("last_status", clean(status))
                .remove("last_error")
                .apply();
    }

    synchronized void markIgnored(String reason) {
        prefs.edit()
                .putLong("last_ignored_at", System.currentTimeMillis())
                .putLong("ignored_count", prefs.getLong("ignored_count", 0) + 1)
                .putString("last_status", clean(reason))
                .apply();
    }

    synchronized void markDuplicate() {
        // Counts duplicates and sets the status, but records no timestamp.
        prefs.edit()
                .putLong("duplicate_count", prefs.getLong("duplicate_count", 0) + 1)
                .putString("last_status", "已忽略重复通知")
                .apply();
    }

    synchronized void markError(String stage, Throwable error) {
        // Uses the message if there is one, otherwise the exception's simple class name, otherwise
        // a fixed text for a null error. Example: stage "x" with a NullPointerException that has
        // no message gives "x：NullPointerException".
        String detail = error == null || error.getMessage() == null
                ? (error == null ? "未知错误" : error.getClass().getSimpleName())
                : error.getMessage();
        // The 240-character cut in clean applies to the joined stage and detail.
        String message = clean(stage + "：" + detail);
        prefs.edit()
                .putLong("last_error_at", System.currentTimeMillis())
                .putLong("error_count", prefs.getLong("error_count", 0) + 1)
                .putString("last_error", message)
                .putString("last_status", message)
                .apply();
    }

    /**
     * Records the fingerprint unless it was already seen within the dedup
     * window; returns false for a duplicate.
     */
    synchronized boolean reserve(String id, long now) {
        // readRecent has already dropped expired entries, so an id last reserved 11 minutes ago is
        // accepted again, and the expired entries vanish at the next write.
        List<RecentItem> recent = readRecent(now);
        for (RecentItem item : recent) {
            if (item.fingerprint.equals(id)) {
                return false;
            }
        }
        recent.add(new RecentItem(id, now));
        // The list keeps insertion order with the oldest first, so remove(0) evicts the oldest.
        // With 64 live entries, the 65th reservation pushes out the earliest.
        while (recent.size() > MAX_RECENT) {
            recent.remove(0);
        }
        // writeRecent uses commit, so the reservation is on disk before true is returned.
        writeRecent(recent);
        return true;
    }

    /**
     * Removes a reserved fingerprint so the same notification can be handled again.
     */
    synchronized void forget(String id) {
        // As a side effect, forget also prunes expired entries. If the id is absent, the list is
        // rewritten without that change.
        List<RecentItem> recent = readRecent(System.currentTimeMillis());
        recent.removeIf(item -> item.fingerprint.equals(id));
        writeRecent(recent);
    }

    synchronized String diagnosticSummary() {
        // Connection state comes from the listener's static flag, not from the "connected"
        // preference that the mark methods write.
        boolean connected = WechatNotificationListener.isServiceConnected();
        long received = prefs.getLong("received_count", 0);
        long processed = prefs.getLong("processed_count", 0);
        long errors = prefs.getLong("error_count", 0);
        long lastReceived = prefs.getLong("last_received_at", 0);
        StringBuilder builder = new StringBuilder();
        builder.append(connected ? "监听已连接" : "监听未连接")
                .append(" · 收到 ").append(received)
                .append(" · 已处理 ").append(processed)
                .append(" · 错误 ").append(errors);
        // 0 is the default and means nothing has been received yet.
        if (lastReceived > 0) {
            builder.append("\n最近收到：").append(formatTime(lastReceived));
        }
        String lastError = prefs.getString("last_error", "");
        if (lastError != null && !lastError.isEmpty()) {
            builder.append("\n最近错误：").append(lastError);
        }
        return builder.toString();
    }

    synchronized boolean isConnected() {
        return WechatNotificationListener.isServiceConnected();
    }

    /**
     * Keeps only entries with a non-empty id, a positive time and an age within the window; an
     * entry with a future time passes, because its age is negative. If the stored text cannot be
     * parsed, the key is removed and the entries parsed so far (none if the array itself fails)
     * are returned.
     */
    private List<RecentItem> readRecent(long now) {
        List<RecentItem> result = new ArrayList<>();
        String raw = prefs.getString(RECENT_KEY, "");
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }
                String fingerprint = object.optString("id", "");
                long at = object.optLong("at", 0);
                if (!fingerprint.isEmpty() && at > 0 && now - at <= DEDUP_WINDOW_MS) {
                    result.add(new RecentItem(fingerprint, at));
                }
            }
        } catch (Exception ignored) {
            prefs.edit().remove(RECENT_KEY).apply();
        }
        return result;
    }

    private boolean writeRecent(List<RecentItem> recent) {
        JSONArray array = new JSONArray();
        for (RecentItem item : recent) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", item.fingerprint);
                object.put("at", item.at);
                array.put(object);
            } catch (Exception ignored) {
                // A single object cannot produce a JSON exception here.
            }
        }
        // commit writes synchronously, unlike the apply calls elsewhere, and replaces the whole
        // list.
        return prefs.edit().putString(RECENT_KEY, array.toString()).commit();
    }

    private static String clean(String text) {
        // Null becomes "". Line breaks become spaces, and the result is cut to at most 240 UTF-16
        // chars so status lines stay one line and bounded.
        String value = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
        return value.length() <= 240 ? value : value.substring(0, 240);
    }

    static String formatTime(long millis) {
        // A new SimpleDateFormat is made per call because the class is not thread-safe. The
        // pattern has no year and uses the device's default time zone.
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    private static final class RecentItem {
        final String fingerprint;
        final long at;

        RecentItem(String fingerprint, long at) {
            this.fingerprint = fingerprint;
            this.at = at;
        }
    }
}
