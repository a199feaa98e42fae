package com.alrelix.draftassistant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import aiendpoint.AiEndpointStub;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Shared set-up for the Robolectric tests: the stand-in endpoint, settings and WeChat input. */
final class Fixtures {
    private Fixtures() {
    }

    static AiEndpointStub startEndpoint() throws Exception {
        return AiEndpointStub.start(0, System.getProperty("stub.keystore"));
    }

    /** An HTTPS address on this machine where nothing listens, so any request fails. */
    static String closedEndpoint() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "https://127.0.0.1:" + socket.getLocalPort() + "/api/chat";
        }
    }

    static void configure(Context context, String apiUrl, boolean imageEnabled, String whitelist) {
        new SettingsStore(context).save(true, true, imageEnabled, apiUrl, "deepseek-v4-flash",
                "low", SettingsStore.DEFAULT_TEMPLATE, whitelist);
    }

    static StatusBarNotification wechat(String title, String text, PendingIntent chat) {
        Notification notification = new Notification.Builder(
                org.robolectric.RuntimeEnvironment.getApplication(), "wechat")
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(chat)
                .build();
        return new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 7, null,
                10_123, 0, notification, Process.myUserHandle(), null, 1_000L);
    }

    static long listenerCount(Context context, String key) {
        return context.getSharedPreferences("alrelix_listener_state", Context.MODE_PRIVATE)
                .getLong(key, 0);
    }

    /** Waits for background work, running what it posts to the main thread meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for background work");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
