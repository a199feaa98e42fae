/*
 * Allows at most one automatic fill attempt per instance, only within 15 seconds of the creation
 * time and only when every readiness flag agrees. claim is synchronized, so two concurrent callers
 * cannot both receive true. canFill is static and checks the readiness subset on its own.
 * titleMatches compares a window title with a notification title after normalizing both.
 */
package com.alrelix.draftassistant;

final class AutoOpenPolicy {
    /**
     * The window is inclusive: 15000 ms after createdAt still counts.
     */
    static final long REQUEST_WINDOW_MS = 15000L;

    private final long createdAt;
    /**
     * Set once and never reset, so a further attempt needs a new instance.
     */
    private boolean attempted;

    AutoOpenPolicy(long createdAt) {
        this.createdAt = createdAt;
    }

    synchronized boolean claim(
            boolean enabled,
            boolean optedIn,
            boolean connected,
            boolean interactive,
            boolean locked,
            boolean recovered,
            boolean originalWechatActivity,
            boolean notificationCurrent,
            boolean matchingLatestDraft,
            long now) {
        // Any refusal returns before attempted is set, so a refused call does not use up the
        // single attempt.
        if (attempted || !optedIn || recovered || !originalWechatActivity
                || !notificationCurrent || !withinWindow(now)) {
            return false;
        }
        if (!canFill(enabled, connected, interactive, locked, matchingLatestDraft)) {
            return false;
        }
        attempted = true;
        return true;
    }

    boolean withinWindow(long now) {
        // A clock earlier than createdAt is rejected. With createdAt 1000, a now of 16000 passes
        // and 16001 fails.
        return now >= createdAt && now - createdAt <= REQUEST_WINDOW_MS;
    }

    static boolean canFill(
            boolean enabled,
            boolean connected,
            boolean interactive,
            boolean locked,
            boolean matchingLatestDraft) {
        return enabled && connected && interactive && !locked && matchingLatestDraft;
    }

    static boolean titleMatches(String windowTitle, String notificationTitle) {
        String actual = normalizedTitle(windowTitle);
        String expected = normalizedTitle(notificationTitle);
        // Two empty titles never match each other.
        return !actual.isEmpty() && !expected.isEmpty() && actual.equals(expected);
    }

    // Multi-line titles never match; a trailing unread-count suffix like "(3)" or "（2条新消息）" is stripped.
    private static String normalizedTitle(String title) {
        if (title == null || title.indexOf('\n') >= 0 || title.indexOf('\r') >= 0) return "";
        // For example, "Team（2条新消息）" and "Team (3)" both become "Team"; only one trailing suffix
        // is removed.
        return title.trim()
                .replaceFirst("\\s*[（(]\\d+(?:条(?:新)?消息)?[）)]$", "")
                .trim();
    }
}
