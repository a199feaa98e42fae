package com.alrelix.draftassistant;

import static com.alrelix.draftassistant.WechatDraftAccessibilityServiceTest.REPLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DraftClipboardReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void copyActionCopiesDraftAndStopsPendingFill() throws Exception {
        WechatDraftAccessibilityService service =
                Robolectric.setupService(WechatDraftAccessibilityService.class);
        service.onServiceConnected();
        try {
            AccessibilityNodeInfo input =
                    WechatDraftAccessibilityServiceTest.showChat(service, "Alice", "");
            new DraftStore(context).put("Alice", REPLY, "生日快乐", "祝福", true, "");
            DraftNotifier.show(context, "Alice", REPLY, null);
            WechatDraftAccessibilityServiceTest.wechatEvent(service);

            copyAction().actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();

            ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
            assertEquals(REPLY, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertNull(new DraftStore(context).get());
            assertEquals("草稿已复制并停止自动填入，请粘贴后手动发送", ShadowToast.getTextOfLatestToast());
            // The fill attempt queued before the copy is gone: a new draft is not filled by it.
            new DraftStore(context).put("Alice", "新的草稿", "恭喜", "祝福", true, "");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("", input.getText().toString());
        } finally {
            service.onDestroy();
        }
    }

    @Test
    public void copyActionOfReplacedDraftChangesNothing() throws Exception {
        new DraftStore(context).put("Alice", REPLY, "生日快乐", "祝福", true, "");
        DraftNotifier.show(context, "Alice", REPLY, null);
        Notification.Action stale = copyAction();
        DraftStore.PendingDraft newer =
                new DraftStore(context).put("Bob", "新年快乐！", "新年好", "祝福", true, "");

        stale.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("这条草稿已失效，请使用最新草稿", ShadowToast.getTextOfLatestToast());
        assertEquals(newer.id, new DraftStore(context).get().id);
        assertNull(context.getSystemService(ClipboardManager.class).getPrimaryClip());
    }

    private Notification.Action copyAction() {
        Notification ready = shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("复制草稿", ready.actions[0].title.toString());
        return ready.actions[0];
    }
}
