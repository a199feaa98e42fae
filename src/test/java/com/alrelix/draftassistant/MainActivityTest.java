package com.alrelix.draftassistant;

import static com.alrelix.draftassistant.Fixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aiendpoint.AiEndpointStub;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensWithThemeLabelColoursAndStoredSettings() throws Exception {
        Fixtures.configure(RuntimeEnvironment.getApplication(), "https://chat.example/api", true,
                "Alice，Bob");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.alrelix.draftassistant");
        MainActivity activity =
                Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        ActivityInfo info = activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0);
        assertEquals(R.style.Theme_AlrelixDraft, info.getThemeResource());
        assertEquals("聚慧草稿助手", info.loadLabel(activity.getPackageManager()).toString());
        TypedArray colours = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.colorPrimary, android.R.attr.textColorPrimary});
        assertEquals(activity.getColor(R.color.alrelix_primary), colours.getColor(0, 0));
        assertEquals(activity.getColor(R.color.alrelix_text), colours.getColor(1, 0));
        colours.recycle();
        assertEquals("https://chat.example/api", activity.apiUrlField.getText().toString());
        assertEquals("Alice，Bob", activity.whitelistField.getText().toString());
        assertTrue(activity.enabledSwitch.isChecked());
        assertFalse(activity.autoOpenSwitch.isChecked());
        assertTrue(activity.statusView.getText().toString().startsWith("监听未连接"));
    }

    @Test
    public void saveWritesEditedSettingsAndRefusesPlainHttp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsStore settings = new SettingsStore(activity);

        activity.apiUrlField.setText(" https://127.0.0.1:8443/api/chat ");
        activity.modelField.setText("model-b");
        activity.textSwitch.setChecked(false);
        click(activity, "保存设置");
        assertEquals("https://127.0.0.1:8443/api/chat", settings.apiUrl());
        assertEquals("model-b", settings.model());
        assertFalse(settings.textEnabled());

        activity.apiUrlField.setText("http://127.0.0.1/api/chat");
        activity.modelField.setText("model-c");
        click(activity, "保存设置");
        assertTrue(activity.messageView.getText().toString().contains("HTTPS"));
        assertEquals("https://127.0.0.1:8443/api/chat", settings.apiUrl());
        assertEquals("model-b", settings.model());
    }

    @Test
    public void connectionTestShowsTheEndpointsAnswer() throws Exception {
        AiEndpointStub endpoint = Fixtures.startEndpoint();
        try {
            Fixtures.configure(RuntimeEnvironment.getApplication(), endpoint.url(), true, "");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(activity, "测试连接");
            await(() -> !activity.messageView.getText().toString().startsWith("正在"));
            assertEquals("连接成功：连接成功", activity.messageView.getText().toString());
        } finally {
            endpoint.stop();
        }
    }

    @Test
    public void sharedImageBecomesDraftOnlyWhileImagesAreEnabled() throws Exception {
        AiEndpointStub endpoint = Fixtures.startEndpoint();
        try {
            Fixtures.configure(RuntimeEnvironment.getApplication(), endpoint.url(), false, "");
            MainActivity refused = share();
            assertTrue(refused.messageView.getText().toString().contains("图片处理已关闭"));
            assertNull(new DraftStore(refused).get());

            Fixtures.configure(RuntimeEnvironment.getApplication(), endpoint.url(), true, "");
            MainActivity activity = share();
            await(() -> !activity.messageView.getText().toString().startsWith("正在"));
            DraftStore.PendingDraft draft = new DraftStore(activity).get();
            assertEquals("Alice", draft.sender);
            assertFalse(draft.notificationSource);
            assertTrue(draft.reply, draft.reply.contains("PNG，40×30"));
            List<Notification> posted = shadowOf(activity.getSystemService(
                    NotificationManager.class)).getAllNotifications();
            assertEquals("草稿已准备 · Alice",
                    posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            endpoint.stop();
        }
    }

    private static MainActivity share() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri stream = Uri.parse("content://com.tencent.mm.external/shared/photo.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(stream, new ByteArrayInputStream(png.toByteArray()));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, stream);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        activity.shareSenderField.setText("Alice");
        click(activity, "生成图片草稿");
        return activity;
    }

    private static void click(MainActivity activity, String label) {
        assertTrue(label, click(activity.getWindow().getDecorView(), label));
    }

    private static boolean click(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (click(group.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
