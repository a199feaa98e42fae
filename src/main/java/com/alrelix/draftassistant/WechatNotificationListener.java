/*
 * Listens for WeChat notifications and turns a text message into a pending draft. Each
 * notification is parsed into the conversation (its title), an optional group speaker and the
 * message, deduplicated through NotificationListenerState.reserve and checked against the
 * settings; the AI request then runs on a background thread. A draft is stored, announced and,
 * when automatic opening is on, handed to the fill service with the notification's own chat
 * intent as an OriginalChatTarget. invalidatePendingWork makes every earlier target stale, so
 * work begun before it opens no chat.
 */
package com.alrelix.draftassistant;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WechatNotificationListener extends NotificationListenerService {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    /**
     * WeChat's notification text: an optional unread count such as "[3条]", then in a group
     * "speaker: ", then the message.
     */
    private static final Pattern UNREAD_PREFIX = Pattern.compile("^\\[\\d+条]\\s*");
    private static final Pattern SPEAKER_PREFIX = Pattern.compile("^([^:：\\n]{1,40}): (.+)$",
            Pattern.DOTALL);
    private static final ExecutorService AI_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Object TARGET_LOCK = new Object();

    private static volatile boolean serviceConnected;
    /**
     * Guarded by TARGET_LOCK: the latest chat target, and a counter that every invalidation raises
     * so work begun under an older value makes no target.
     */
    private static OriginalChatTarget latestTarget;
    private static long generation;

    private NotificationListenerState state;

    @Override
    public void onCreate() {
        super.onCreate();
        state = new NotificationListenerState(this);
        state.markServiceStarted();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        serviceConnected = true;
        state.markConnected();
        StatusBarNotification[] active;
        try {
            active = getActiveNotifications();
        } catch (RuntimeException e) {
            state.markError("恢复通知", e);
            return;
        }
        if (active != null) {
            for (StatusBarNotification notification : active) {
                handle(notification, true);
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        serviceConnected = false;
        state.markDisconnected("通知监听已断开");
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        serviceConnected = false;
        state.markServiceStopped();
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        handle(notification, false);
    }

    static boolean isServiceConnected() {
        return serviceConnected;
    }

    private void handle(StatusBarNotification notification, boolean recovered) {
        if (notification == null || !WECHAT_PACKAGE.equals(notification.getPackageName())) {
            return;
        }
        long startedGeneration;
        synchronized (TARGET_LOCK) {
            startedGeneration = generation;
        }
        state.markNotificationReceived(recovered);
        Notification content = notification.getNotification();
        Bundle extras = content.extras;
        String sender = text(extras.getCharSequence(Notification.EXTRA_TITLE));
        String shown = text(extras.getCharSequence(Notification.EXTRA_TEXT));
        String message = UNREAD_PREFIX.matcher(shown).replaceFirst("");
        String speaker = "";
        Matcher group = SPEAKER_PREFIX.matcher(message);
        if (group.matches()) {
            speaker = group.group(1).trim();
            message = group.group(2).trim();
        }
        if (sender.isEmpty() || message.isEmpty()) {
            state.markIgnored("通知没有会话名称或文字");
            return;
        }
        String fingerprint = notification.getKey() + "|" + notification.getPostTime() + "|"
                + Integer.toHexString((sender + "\n" + shown).hashCode());
        if (!state.reserve(fingerprint, System.currentTimeMillis())) {
            state.markDuplicate();
            return;
        }
        SettingsStore settings = new SettingsStore(this);
        if (!settings.enabled()) {
            state.markIgnored("助手已关闭");
            return;
        }
        if (!settings.textEnabled()) {
            state.markIgnored("文字消息处理已关闭");
            return;
        }
        if (!settings.senderAllowed(sender)
                && (speaker.isEmpty() || !settings.senderAllowed(speaker))) {
            state.markIgnored("联系人不在白名单：" + sender);
            return;
        }
        String finalSpeaker = speaker;
        String finalMessage = message;
        PendingIntent chatIntent = content.contentIntent;
        AI_EXECUTOR.execute(() -> draft(settings, sender, finalSpeaker, finalMessage, chatIntent,
                recovered, fingerprint, startedGeneration));
    }

    private void draft(SettingsStore settings, String sender, String speaker, String message,
            PendingIntent chatIntent, boolean recovered, String fingerprint,
            long startedGeneration) {
        DraftDecision decision;
        try {
            decision = new AiClient(settings).decideText(sender, message);
        } catch (Exception e) {
            state.markError("AI 请求", e);
            state.forget(fingerprint);
            MainActivity.appendLog(this, "草稿生成失败 · " + sender + "：" + e.getMessage(), true);
            return;
        }
        if (!decision.shouldDraft) {
            state.markIgnored(decision.category);
            return;
        }
        DraftStore.PendingDraft draft = new DraftStore(this).put(sender, decision.reply, message,
                decision.category, true, speaker);
        DraftNotifier.show(this, sender, decision.reply, chatIntent);
        MainActivity.appendLog(this, "草稿已准备 · " + sender + "：" + decision.reply, false);
        if (settings.autoOpenWechat()) {
            OriginalChatTarget target = newTarget(chatIntent, recovered, startedGeneration);
            if (target != null) {
                WechatDraftAccessibilityService.requestOriginalChatOpen(draft, target);
            }
        }
        // Last, so a processed notification has also had its chat-opening decision.
        state.markProcessed("已生成草稿 · " + sender);
    }

    /** The new latest target, or null when an invalidation came since the work began. */
    private static OriginalChatTarget newTarget(PendingIntent chatIntent, boolean recovered,
            long startedGeneration) {
        synchronized (TARGET_LOCK) {
            if (startedGeneration != generation) {
                return null;
            }
            latestTarget = new OriginalChatTarget(chatIntent, recovered);
            return latestTarget;
        }
    }

    static boolean isTargetCurrent(OriginalChatTarget target) {
        synchronized (TARGET_LOCK) {
            return target != null && target == latestTarget;
        }
    }

    /**
     * Runs the action while holding the lock that invalidation takes, so no invalidation can
     * come between the check and the dispatch; returns whether it ran.
     */
    static boolean dispatchIfTargetCurrent(OriginalChatTarget target, TargetAction action)
            throws PendingIntent.CanceledException {
        synchronized (TARGET_LOCK) {
            if (!isTargetCurrent(target)) {
                return false;
            }
            action.run();
            return true;
        }
    }

    static void invalidatePendingWork() {
        synchronized (TARGET_LOCK) {
            latestTarget = null;
            generation++;
        }
    }

    private static String text(CharSequence value) {
        return value == null ? "" : value.toString().trim();
    }

    interface TargetAction {
        void run() throws PendingIntent.CanceledException;
    }

    /**
     * The chat behind one notification: its contentIntent, and whether the notification was found
     * on connect rather than posted live.
     */
    static final class OriginalChatTarget {
        final PendingIntent intent;
        final boolean recovered;

        OriginalChatTarget(PendingIntent intent, boolean recovered) {
            this.intent = intent;
            this.recovered = recovered;
        }
    }
}
