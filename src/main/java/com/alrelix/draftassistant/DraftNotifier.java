/*
 * Posts draft status notifications on one channel that is re-registered before each post. show
 * announces a prepared draft that links to the given chat or the com.tencent.mm launcher. It adds
 * a copy action only when the DraftStore entry holds the same sender and reply. showFilled
 * announces a draft that is already filled. Both derive the notification id from sender plus
 * reply, so a filled notice replaces the prepared one for the same draft.
 */
package com.alrelix.draftassistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class DraftNotifier {
    private static final String CHANNEL_ID = "alrelix_draft_ready";

    static void showFilled(Context context, String sender, String reply) {
        NotificationManager manager = createManager(context);
        if (manager == null) return;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        // Falls back to this app's MainActivity when the package has no launch intent.
        if (intent == null) intent = new Intent(context, MainActivity.class);
        // With the fixed request code 42 and FLAG_UPDATE_CURRENT, each call reuses and updates one
        // PendingIntent. Code 41 in show keeps the two fallbacks apart.
        PendingIntent openWechat = PendingIntent.getActivity(context, 42, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("草稿已填入 · " + sender)
                .setContentText("请检查微信输入框，确认后手动发送")
                .setContentIntent(openWechat)
                .setAutoCancel(true)
                .build();
        manager.notify(notificationId(sender, reply), notification);
    }

    static void show(Context context, String sender, String reply, PendingIntent openChatIntent) {
        NotificationManager manager = createManager(context);
        if (manager == null) return;
        // A chat intent from the caller is preferred; the launcher fallback is built only when it
        // is null.
        PendingIntent intent = openChatIntent;
        if (intent == null) {
            Intent chat = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            if (chat == null) chat = new Intent(context, MainActivity.class);
            intent = PendingIntent.getActivity(context, 41, chat,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        int notificationId = notificationId(sender, reply);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("草稿已准备 · " + sender)
                .setContentText("点开微信聊天后尝试自动填入")
                .setStyle(new Notification.BigTextStyle().bigText(reply
                        + "\n\n点此进入微信。无障碍服务已连接时，将在对应聊天的空输入框自动填入；"
                        + "否则可点“复制草稿”手动粘贴。不会自动发送。"))
                .setContentIntent(intent)
                .setAutoCancel(true);
        DraftStore.PendingDraft pending = new DraftStore(context).get();
        // Adds the copy action only when the stored draft is this exact reply and sender, since
        // the receiver would reject any other.
        if (pending != null && reply.equals(pending.reply) && sender.equals(pending.sender)) {
            // The data URI carries the draft id, so intents for different drafts differ under
            // Intent.filterEquals, which ignores extras.
            Intent copyIntent = new Intent(context, DraftClipboardReceiver.class)
                    .setAction(DraftClipboardReceiver.ACTION_COPY_DRAFT)
                    .setData(new Uri.Builder()
                            .scheme("alrelix-draft")
                            .authority("copy")
                            .appendPath(pending.id)
                            .build())
                    .putExtra(DraftClipboardReceiver.EXTRA_DRAFT_ID, pending.id)
                    .putExtra(DraftClipboardReceiver.EXTRA_CREATED_AT, pending.createdAt)
                    .putExtra(DraftClipboardReceiver.EXTRA_REPLY_HASH, pending.reply.hashCode());
            // Request code mixes in the draft timestamp so each draft gets its own PendingIntent.
            int copyRequestCode = notificationId * 31
                    + (int) (pending.createdAt ^ (pending.createdAt >>> 32));
            // FLAG_CANCEL_CURRENT invalidates any earlier matching PendingIntent, so only the
            // newest extras can fire.
            PendingIntent copy = PendingIntent.getBroadcast(context,
                    copyRequestCode,
                    copyIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_notification, "复制草稿", copy);
        }
        manager.notify(notificationId, builder.build());
    }

    private static NotificationManager createManager(Context context) {
        // The platform allows registering an existing channel id again, so registering on every
        // post only refreshes name and description.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return null;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "草稿提醒",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("草稿准备与填入状态，最终发送由你确认");
        manager.createNotificationChannel(channel);
        return manager;
    }

    private static int notificationId(String sender, String reply) {
        // The same sender and reply always map to the same id, so repeated posts replace rather
        // than stack.
        return (sender + reply).hashCode();
    }

    private DraftNotifier() {
    }
}
