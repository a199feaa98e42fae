/*
 * Robolectric tests for WechatNotificationListener, which turns WeChat notifications into reply
 * drafts through an AI endpoint. Each test posts notifications built by Fixtures.wechat and then
 * uses await on listener counters, because processing runs asynchronously. It then checks
 * DraftStore, posted notifications, the app log and NotificationListenerState. The endpoint is
 * either a live local HTTPS server or Fixtures.closedEndpoint, where any request fails and counts
 * as an error.
 */
package com.alrelix.draftassistant;

import static com.alrelix.draftassistant.Fixtures.await;
import static com.alrelix.draftassistant.Fixtures.listenerCount;
import static com.alrelix.draftassistant.Fixtures.wechat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aiendpoint.AiEndpointStub;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WechatNotificationListenerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private WechatNotificationListener listener;

    @Before
    public void connectListener() {
        listener = Robolectric.setupService(WechatNotificationListener.class);
        listener.onListenerConnected();
    }

    @After
    public void destroyListener() {
        listener.onDestroy();
    }

    @Test
    public void greetingFromLiveNotificationBecomesAnnouncedDraft() throws Exception {
        AiEndpointStub endpoint = Fixtures.startEndpoint();
        try {
            Fixtures.configure(context, endpoint.url(), true, "");
            // A group notification: the draft's sender is the group title, the speaker is Alice,
            // and the source keeps only "生日快乐！" after the "[2条]" prefix and the speaker are
            // removed.
            listener.onNotificationPosted(wechat("家人群", "[2条]Alice: 生日快乐！", null));
            await(() -> listenerCount(context, "processed_count") == 1);
        } finally {
            endpoint.stop();
        }

        // Read after the endpoint stops; the draft was stored before processed_count reached 1.
        DraftStore.PendingDraft draft = new DraftStore(context).get();
        assertEquals("家人群", draft.sender);
        assertEquals("Alice", draft.speaker);
        assertEquals("生日快乐！", draft.source);
        // For a greeting, the endpoint replies with the template carried in the request, so the
        // reply equals the default template.
        assertEquals(SettingsStore.DEFAULT_TEMPLATE, draft.reply);
        assertTrue(draft.notificationSource);
        List<Notification> posted =
                shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification ready = posted.get(0);
        assertEquals("草稿已准备 · 家人群", ready.extras.getString(Notification.EXTRA_TITLE));
        // The first action on the ready notification is the copy-draft button.
        assertEquals("复制草稿", ready.actions[0].title.toString());
        assertTrue(MainActivity.readLog(context).contains("草稿已准备 · 家人群"));
    }

    @Test
    public void filteredMessagesAndRepeatsAreIgnoredWithoutRequest() throws Exception {
        // Against a closed endpoint, any AI request would raise error_count, so zero errors shows
        // that all three posts were settled without a request.
        Fixtures.configure(context, Fixtures.closedEndpoint(), true, "Alice");
        StatusBarNotification code = wechat("Alice", "您的验证码是 123456，请勿泄露", null);
        listener.onNotificationPosted(code);
        // The same notification posted twice must be counted once as a duplicate, not processed
        // again.
        listener.onNotificationPosted(code);
        listener.onNotificationPosted(wechat("Bob", "新年快乐", null));
        await(() -> listenerCount(context, "ignored_count") == 2);

        assertEquals(1, listenerCount(context, "duplicate_count"));
        assertEquals(0, listenerCount(context, "error_count"));
        assertNull(new DraftStore(context).get());
    }

    @Test
    public void endpointFailureIsRecordedAndNotificationCanBeHandledAgain() throws Exception {
        Fixtures.configure(context, Fixtures.closedEndpoint(), true, "");
        StatusBarNotification greeting = wechat("Alice", "新年快乐", null);
        listener.onNotificationPosted(greeting);
        await(() -> listenerCount(context, "error_count") == 1);
        // After a failed request the same notification is processed again: error_count reaches 2
        // and nothing is counted as a duplicate.
        listener.onNotificationPosted(greeting);
        await(() -> listenerCount(context, "error_count") == 2);

        assertEquals(0, listenerCount(context, "duplicate_count"));
        assertTrue(new NotificationListenerState(context).diagnosticSummary()
                .contains("最近错误：AI 请求"));
        assertTrue(MainActivity.readLog(context).contains("[错误] 草稿生成失败 · Alice"));
        assertNull(new DraftStore(context).get());
    }
}
