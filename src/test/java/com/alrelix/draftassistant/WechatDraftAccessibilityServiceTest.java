/*
 * Robolectric tests for WechatDraftAccessibilityService, the part that types a stored draft reply
 * into a WeChat chat input. Most tests build a fake chat window with showChat, store a pending
 * draft through DraftStore, send a WeChat content-change event with wechatEvent, then advance the
 * main looper two seconds before checking the results. The checks cover the input text, whether
 * the draft was consumed, the posted notification, the app log and lastDiagnostic. The last test
 * also runs WechatNotificationListener against a local HTTPS AI endpoint, so drafts come from
 * notifications and auto-open can be observed.
 */
package com.alrelix.draftassistant;

import static com.alrelix.draftassistant.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aiendpoint.AiEndpointStub;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WechatDraftAccessibilityServiceTest {
    /**
     * Used as the stored draft reply and as the text expected in the input after a fill.
     */
    static final String REPLY = "谢谢你的祝福！";
    private final Application context = RuntimeEnvironment.getApplication();
    private WechatDraftAccessibilityService service;

    @Before
    public void connectService() {
        service = Robolectric.setupService(WechatDraftAccessibilityService.class);
        // Called explicitly so the service logs its connection, which the first test expects as
        // the first log line.
        service.onServiceConnected();
    }

    @After
    public void destroyService() {
        service.onDestroy();
    }

    @Test
    public void fillsDraftIntoEmptyInputOfMatchingChat() {
        AccessibilityNodeInfo input = showChat(service, "Alice", "");
        // Stores a pending draft for the chat titled Alice, whose reply is REPLY.
        new DraftStore(context).put("Alice", REPLY, "生日快乐", "祝福", true, "");

        wechatEvent(service);
        // Runs the main-looper tasks due within the next two seconds, so any fill the service
        // schedules with a delay has run before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(REPLY, input.getText().toString());
        // A successful fill consumes the draft, so the store is empty afterwards.
        assertNull(new DraftStore(context).get());
        Notification filled = shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("草稿已填入 · Alice", filled.extras.getString(Notification.EXTRA_TITLE));
        String[] log = MainActivity.readLog(context).split("\n");
        // Exactly two entries: the connection and the fill; any extra logging breaks this.
        assertEquals(2, log.length);
        assertTrue(log[0].endsWith(" Accessibility fill service connected"));
        assertTrue(log[1].endsWith(" Draft filled - Alice"));
    }

    @Test
    public void inputHoldingUserTextIsNeverOverwritten() {
        // The input already holds text the user typed, so the service must leave it alone.
        AccessibilityNodeInfo input = showChat(service, "Alice", "我自己在写");
        new DraftStore(context).put("Alice", REPLY, "生日快乐", "祝福", true, "");

        wechatEvent(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("我自己在写", input.getText().toString());
        // The draft stays stored, so it can still be filled later.
        assertNotNull(new DraftStore(context).get());
        assertEquals("editor_contains_user_text",
                WechatDraftAccessibilityService.lastDiagnostic(context));
    }

    @Test
    public void liveNotificationOpensItsChatOnlyWithAutoOpen() throws Exception {
        AiEndpointStub endpoint = Fixtures.startEndpoint();
        WechatNotificationListener listener =
                Robolectric.setupService(WechatNotificationListener.class);
        try {
            Fixtures.configure(context, endpoint.url(), true, "");
            // Auto-open is still off here, so processing this notification must not start any
            // activity.
            listener.onNotificationPosted(Fixtures.wechat("Alice", "新年快乐", wechatChat(1)));
            await(() -> Fixtures.listenerCount(context, "processed_count") == 1);
            assertNull(shadowOf(context).getNextStartedActivity());

            new SettingsStore(context).setAutoOpenWechat(true);
            // Bob's notification is only made active and then seen through onListenerConnected,
            // and that path must record auto_open_skipped rather than opening the chat.
            shadowOf(listener).addActiveNotification(
                    Fixtures.wechat("Bob", "生日快乐", wechatChat(2)));
            listener.onListenerConnected();
            await(() -> "auto_open_skipped".equals(
                    WechatDraftAccessibilityService.lastDiagnostic(context)));
            assertNull(shadowOf(context).getNextStartedActivity());
            // Bob's draft is blocked by text the user typed; that block must not carry over.
            showChat(service, "Bob", "我自己在写");
            wechatEvent(service);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("editor_contains_user_text",
                    WechatDraftAccessibilityService.lastDiagnostic(context));

            // With auto-open on, a newly posted notification sends its chat intent; extra chat 3
            // proves that wechatChat(3) was the one started.
            listener.onNotificationPosted(Fixtures.wechat("Carol", "恭喜发财", wechatChat(3)));
            await(() -> "auto_open_requested".equals(
                    WechatDraftAccessibilityService.lastDiagnostic(context)));
            Intent opened = shadowOf(context).getNextStartedActivity();
            assertEquals(3, opened.getIntExtra("chat", 0));
            // Read before the fill, because a successful fill removes the draft.
            String reply = new DraftStore(context).get().reply;
            // No accessibility event is sent, so the fill must come from tasks the service already
            // queued on the main looper.
            AccessibilityNodeInfo input = showChat(service, "Carol", "");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(reply, input.getText().toString());
        } finally {
            // Cleanup sits in finally so a failed await still stops the listener and frees the
            // endpoint's port.
            listener.onDestroy();
            endpoint.stop();
        }
    }

    /** The chat intent that WeChat puts on its notification. */
    static PendingIntent wechatChat(int chat) {
        // Request code equals the chat number, so each chat gets its own PendingIntent instead of
        // one reused by matching intents.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                .putExtra("chat", chat);
        PendingIntent pending = PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                chat, intent, PendingIntent.FLAG_IMMUTABLE);
        // Gives the intent WeChat as its creator package, as on a real WeChat notification.
        shadowOf(pending).setCreatorPackage("com.tencent.mm");
        return pending;
    }

    /**
     * An active WeChat chat window: the title line, the send control and the input low in the
     * window, which takes the text that SET_TEXT gives it. Returns the input.
     */
    static AccessibilityNodeInfo showChat(WechatDraftAccessibilityService service, String title,
            String inputText) {
        // Screen layout: a 1080×2000 root, the title at the top, and the input at y 1800–1900
        // beside the send button at x 920–1080 on the same row.
        AccessibilityNodeInfo root = node("android.widget.FrameLayout", null,
                new Rect(0, 0, 1080, 2000));
        AccessibilityNodeInfo input = node("android.widget.EditText", inputText,
                new Rect(0, 1800, 900, 1900));
        input.setEditable(true);
        input.setFocusable(true);
        input.addAction(AccessibilityNodeInfo.ACTION_SET_TEXT);
        // Mimics a real editor: SET_TEXT writes its argument into the node, and every action
        // reports success.
        shadowOf(input).setOnPerformActionListener((action, arguments) -> {
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                input.setText(arguments.getCharSequence(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            }
            return true;
        });
        shadowOf(root).addChild(node("android.widget.TextView", title,
                new Rect(100, 0, 600, 60)));
        shadowOf(root).addChild(node("android.widget.Button", "发送",
                new Rect(920, 1800, 1080, 1900)));
        shadowOf(root).addChild(input);
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(window).setActive(true);
        shadowOf(window).setRoot(root);
        // Replaces the service's window list, so each call shows only the newest chat as the
        // single active window.
        shadowOf(service).setWindows(Collections.singletonList(window));
        return input;
    }

    static void wechatEvent(WechatDraftAccessibilityService service) {
        // A content-change event whose package is WeChat, the kind that makes the service look for
        // a chat to fill.
        AccessibilityEvent event =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.tencent.mm");
        service.onAccessibilityEvent(event);
    }

    private static AccessibilityNodeInfo node(String className, String text, Rect bounds) {
        // Every node is visible, enabled and in the WeChat package.
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setPackageName("com.tencent.mm");
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        return node;
    }
}
