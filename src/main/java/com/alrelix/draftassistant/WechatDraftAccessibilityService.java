/*
 * Runs an accessibility service that watches the WECHAT_PACKAGE app and, when a pending draft
 * exists, writes its reply into the empty chat input of the matching conversation so the user can
 * review and send it by hand. Both accessibility events and the auto-open request lead into
 * scheduleAttempt. Its fill attempt scans the active window, picks an editor by score, writes with
 * ACTION_SET_TEXT and then polls verifyFill. Failed or unverified writes fall back to an
 * input-connection commit and then a clipboard paste, each guarded by a fresh rescan. Mutable
 * state lives on the main-thread handler, and any change to settings, screen or draft cancels
 * queued work.
 */
package com.alrelix.draftassistant;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.InputMethod;
import android.accessibilityservice.InputMethod.AccessibilityInputConnection;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.SurroundingText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public final class WechatDraftAccessibilityService extends AccessibilityService {
    private static final String TAG = "AlrelixAccessibility";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String STATE_PREFS = "alrelix_accessibility_state";
    /**
     * Delay before a fill attempt after an event; because scheduleAttempt ignores requests while
     * one is pending, a burst of events inside this window yields a single attempt.
     */
    private static final long EVENT_SETTLE_MS = 180L;
    /**
     * Spacing between self-scheduled retries; with MAX_AUTOMATIC_RETRIES at 6, retryLater stops
     * rescheduling once retryCount reaches 7, so a screen that never matches gets at most six
     * extra attempts about 420 ms apart.
     */
    private static final long RETRY_DELAY_MS = 420L;
    private static final int MAX_AUTOMATIC_RETRIES = 6;
    /**
     * Cap on nodes dequeued per window scan in inspectRoot; nodes still queued past the cap are
     * recycled without being inspected.
     */
    private static final int MAX_VISITED_NODES = 1_600;
    /**
     * Minimum editorScore for a node to count as the chat input, either as the candidate editor or
     * as a non-empty input that blocks filling.
     */
    private static final int MIN_EDITOR_SCORE = 170;
    private static final long INPUT_CONNECTION_FOCUS_SETTLE_MS = 180L;
    private static final long CLIPBOARD_FOCUS_SETTLE_MS = 180L;
    /**
     * How long the injected clip stays on the clipboard after an accepted paste before
     * restoreClipboardIfOwned puts back the previous clip.
     */
    private static final long CLIPBOARD_RESTORE_DELAY_MS = 1_200L;
    /**
     * Marks the injected clip; restoreClipboardIfOwned checks this label together with the text to
     * tell whether the clipboard still holds the injected item.
     */
    private static final String CLIPBOARD_LABEL = "alrelix-draft-fallback";

    /**
     * Static and volatile because the static entry points read them from whatever thread calls
     * them; serviceConnected is also set again by every target-package event through
     * markHeartbeat.
     */
    private static volatile boolean serviceConnected;
    private static volatile WechatDraftAccessibilityService connectedService;

    /**
     * Main-looper handler that runs every fill step, so the instance fields below are read and
     * written only on the main thread; cancelAllWork clears all of its callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so cancelPendingAttempt can remove exactly the queued attempt and
     * nothing else.
     */
    private final Runnable fillRunnable = this::runFillAttempt;
    private final Runnable clipboardRestoreRunnable = this::restoreClipboardIfOwned;
    private SharedPreferences settingsPreferences;
    /**
     * attemptScheduled means a fill attempt is queued; fillInProgress means a write was made or a
     * fallback is queued and its outcome is still open, so scheduleAttempt refuses new attempts.
     */
    private boolean attemptScheduled;
    private boolean fillInProgress;
    /**
     * For each fallback, Scheduled means a commit is queued and Attempted means a write by that
     * route was tried for the current draft key, so each route runs at most once per draft unless
     * state is reset.
     */
    private boolean inputConnectionFallbackScheduled;
    private boolean inputConnectionFallbackAttempted;
    private boolean clipboardFallbackScheduled;
    private boolean clipboardFallbackAttempted;
    /**
     * Record of the injected clip: set only after the clip is placed, and cleared by
     * restoreClipboardIfOwned whether or not restoring succeeds.
     */
    private boolean clipboardOwned;
    private ClipData clipboardBeforeFallback;
    private String clipboardFallbackText = "";
    /**
     * Set when filling must stop for the current draft, for example when the input holds other
     * text; scheduleAttempt and both fallback schedulers refuse while it is set, until the draft
     * key changes or state is reset.
     */
    private boolean automaticFillBlocked;
    /**
     * retryCount counts retryLater calls for the current key; verificationCount counts verifyFill
     * polls after a write.
     */
    private int retryCount;
    private int verificationCount;
    /**
     * Wall-clock time of the last heartbeat write, used by markHeartbeat to throttle preference
     * writes.
     */
    private long lastHeartbeatWriteAt;
    private boolean screenReceiverRegistered;
    /**
     * Draft id that the counters and flags belong to; empty means no draft is tracked, and a
     * mismatch with the stored draft resets the per-draft state.
     */
    private String activeDraftKey = "";

    /**
     * Turning off either the master switch or automatic opening cancels queued fill work and
     * invalidates the notification listener's pending work; other keys, or turning a setting on,
     * do nothing here.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener = (preferences, key) -> {
        SettingsStore settings = new SettingsStore(this);
        if (("enabled".equals(key) && !settings.enabled())
                || ("auto_open_wechat".equals(key) && !settings.autoOpenWechat())) {
            cancelPendingWork();
        }
    };

    /**
     * Cancels pending work when the screen turns off, so no write or chat opening follows while
     * the screen is off; tryOpenOriginalChat refuses to open chats unless this receiver is
     * registered.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                cancelPendingWork();
            }
        }
    };

    /**
     * Configures the service for target-package events, starts the settings listener and
     * screen-off receiver, and publishes this instance for the static entry points. The
     * lifecycleState written to preferences records how much of the configuration the system
     * accepted.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = getServiceInfo();
        String lifecycleState = "connected";
        if (info != null) {
            // Event types that can mean the chat screen changed; each one from the target package
            // leads to a debounced fill attempt.
            info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED
                    | AccessibilityEvent.TYPE_VIEW_FOCUSED
                    | AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
                    | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                    | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                    | AccessibilityEvent.TYPE_VIEW_SCROLLED
                    | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            // Non-important views and view ids feed the editor scoring, and interactive windows
            // are needed for getWindows in scanWechatWindows.
            info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                    | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
                    | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            // The input-method-editor flag exists from API 33; it lets getInputMethod serve the
            // input-connection fallback.
            boolean requestInputEditor = Build.VERSION.SDK_INT >= 33;
            if (requestInputEditor) {
                info.flags |= AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR;
            }
            info.notificationTimeout = 100;
            info.packageNames = new String[]{WECHAT_PACKAGE};
            // If the system rejects the flags, the call is retried without the input-editor flag;
            // if that also fails, or there was no such flag to drop, the service runs with the
            // configuration it already had.
            try {
                setServiceInfo(info);
            } catch (RuntimeException firstError) {
                if (requestInputEditor) {
                    info.flags &= ~AccessibilityServiceInfo.FLAG_INPUT_METHOD_EDITOR;
                    try {
                        setServiceInfo(info);
                        lifecycleState = "connected_without_input_editor";
                    } catch (RuntimeException secondError) {
                        lifecycleState = "connected_with_default_flags";
                        Log.w(TAG, "Unable to update accessibility service flags", secondError);
                    }
                } else {
                    lifecycleState = "connected_with_default_flags";
                }
                Log.w(TAG, "Accessibility flags reduced for device compatibility", firstError);
            }
        }
        // Marks the service connected in memory and preferences before exposing this instance to
        // the static entry points.
        updateConnectionState(true, lifecycleState);
        connectedService = this;
        settingsPreferences = getSharedPreferences("alrelix_draft_settings", MODE_PRIVATE);
        settingsPreferences.registerOnSharedPreferenceChangeListener(settingsListener);
        // Guards against double registration; the flag also tells tryOpenOriginalChat whether
        // screen-off cancellation is active.
        if (!screenReceiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    // From API 33 a receiver must declare whether it is exported; screen-off is a
                    // system broadcast, so a non-exported receiver still gets it.
                    registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(screenReceiver, filter);
                }
                screenReceiverRegistered = true;
            } catch (RuntimeException | LinkageError e) {
                updateDiagnostic("screen_monitor_unavailable");
            }
        }
        MainActivity.appendLog(this, "Accessibility fill service connected", false);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Filters by package here as well, because packageNames is only applied when
        // getServiceInfo returned a value, and an event may carry no package name.
        if (event == null || event.getPackageName() == null
                || !WECHAT_PACKAGE.contentEquals(event.getPackageName())) {
            return;
        }
        // Every target-package event refreshes the heartbeat before any other check, so the status
        // shows the service alive even while filling is off.
        markHeartbeat();
        SettingsStore settings = new SettingsStore(this);
        // Disabled settings, a screen that is off or a locked device drop all queued work and
        // per-draft state.
        if (!settings.enabled() || !isScreenAvailable()) {
            cancelAllWork();
            return;
        }

        DraftStore.PendingDraft draft = new DraftStore(this).get();
        // Without a pending draft there is nothing to fill; resetting means a later draft starts
        // with fresh counters.
        if (draft == null) {
            resetAttemptState();
            return;
        }
        String key = draftKey(draft);
        // A new draft id clears counters, fallback flags and the block, so a block on an earlier
        // draft never stops the new one.
        if (!key.equals(activeDraftKey)) {
            activeDraftKey = key;
            retryCount = 0;
            verificationCount = 0;
            fillInProgress = false;
            inputConnectionFallbackScheduled = false;
            inputConnectionFallbackAttempted = false;
            clipboardFallbackScheduled = false;
            clipboardFallbackAttempted = false;
            automaticFillBlocked = false;
        }
        // Runs about 180 ms later once the screen has settled; events while an attempt is queued,
        // a write is being verified or filling is blocked are dropped by scheduleAttempt.
        scheduleAttempt(EVENT_SETTLE_MS);
    }

    /**
     * Stops the notification listener's pending work and this service's queued work, and records
     * why.
     */
    @Override
    public void onInterrupt() {
        WechatNotificationListener.invalidatePendingWork();
        cancelAllWork();
        updateDiagnostic("interrupted");
    }

    /**
     * Unbind and destroy both tear down listeners and queued work, then mark the service
     * disconnected in memory and preferences.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stopServiceWork();
        updateConnectionState(false, "unbound");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        stopServiceWork();
        updateConnectionState(false, "destroyed");
        super.onDestroy();
    }

    public static boolean isServiceConnected() {
        return serviceConnected;
    }

    /**
     * Entry point for other components, callable from any thread: invalidates the notification
     * listener's queued work and this service's fill attempts.
     */
    public static void cancelPendingWork() {
        WechatNotificationListener.invalidatePendingWork();
        cancelFillAttempts();
    }

    /**
     * Does nothing when no instance is connected; off the main thread it posts the cancel to the
     * service's handler, because all attempt state belongs to the main thread.
     */
    static void cancelFillAttempts() {
        WechatDraftAccessibilityService service = connectedService;
        if (service == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            service.cancelAllWork();
        } else {
            service.handler.post(service::cancelAllWork);
        }
    }

    /**
     * Asks the connected service to open the conversation behind a notification target; with no
     * connected service the request is dropped. The AutoOpenPolicy is created at request time,
     * while its checks run later on the main thread.
     */
    static void requestOriginalChatOpen(@NonNull DraftStore.PendingDraft draft,
            @NonNull WechatNotificationListener.OriginalChatTarget target) {
        WechatDraftAccessibilityService service = connectedService;
        if (service == null) {
            return;
        }
        AutoOpenPolicy policy = new AutoOpenPolicy(SystemClock.elapsedRealtime());
        service.handler.post(() -> service.tryOpenOriginalChat(draft, target, policy));
    }

    /**
     * Decides whether to fire the target's PendingIntent and, after dispatch, primes a fill
     * attempt for the draft. Every condition goes to AutoOpenPolicy.claim; any refusal records
     * auto_open_skipped and nothing is sent.
     */
    private void tryOpenOriginalChat(@NonNull DraftStore.PendingDraft draft,
            @NonNull WechatNotificationListener.OriginalChatTarget target,
            @NonNull AutoOpenPolicy policy) {
        SettingsStore settings = new SettingsStore(this);
        PendingIntent intent = target.intent;
        // The intent must be an activity intent created by the target package, and the screen-off
        // receiver must be active so a screen-off can cancel the follow-up.
        boolean safeIntent = screenReceiverRegistered && isTrustedActivityIntent(intent);
        if (!policy.claim(settingsAllowDraft(settings, draft),
                settings.autoOpenWechat(),
                serviceConnected && connectedService == this,
                isScreenInteractive(),
                isDeviceLocked(),
                target.recovered,
                safeIntent,
                WechatNotificationListener.isTargetCurrent(target),
                isCurrentDraft(draft),
                SystemClock.elapsedRealtime())) {
            updateDiagnostic("auto_open_skipped");
            return;
        }
        try {
            Bundle launchOptions = null;
            // From API 34 the sender must explicitly allow the PendingIntent to start an activity
            // from the background; earlier versions get no options.
            if (Build.VERSION.SDK_INT >= 34) {
                launchOptions = ActivityOptions.makeBasic()
                        .setPendingIntentBackgroundActivityStartMode(
                                ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                        .toBundle();
            }
            // Effectively-final copy so the lambda below can capture it.
            Bundle options = launchOptions;
            // The send runs only while the notification listener still treats the target as
            // current. Inside, the draft and the auto-open setting are checked again right before
            // sending, and a change aborts by throwing SecurityException, which is reported as
            // auto_open_rejected if it reaches this method.
            boolean dispatched = WechatNotificationListener.dispatchIfTargetCurrent(target,
                    () -> {
                if (!mayContinueFill(draft)
                        || !new SettingsStore(this).autoOpenWechat()) {
                    throw new SecurityException("Automatic opening permission changed");
                }
                intent.send(this, 0, null, null, null, null, options);
            });
            if (!dispatched) {
                updateDiagnostic("auto_open_skipped");
                return;
            }
            updateDiagnostic("auto_open_requested");
            MainActivity.appendLog(this, "已请求系统打开原微信会话；等待可见窗口核验",
                    false);
            // Records the draft as active so the observation timeout below can tell whether it is
            // still the one being tracked; a new draft first drops the previous draft's state.
            if (!draft.id.equals(activeDraftKey)) {
                resetAttemptState();
            }
            activeDraftKey = draft.id;
            scheduleAttempt(EVENT_SETTLE_MS);
            // Observation window: if after 15 seconds the same draft is still stored and still
            // active, the fill is abandoned. A successful fill clears both the draft and the
            // active key, so the check then does nothing; cancelAllWork removes this callback too.
            handler.postDelayed(() -> {
                if (isCurrentDraft(draft) && draft.id.equals(activeDraftKey)) {
                    cancelAllWork();
                    updateDiagnostic("auto_open_observation_expired");
                }
            }, AutoOpenPolicy.REQUEST_WINDOW_MS);
        } catch (PendingIntent.CanceledException | RuntimeException | LinkageError e) {
            // A cancelled intent, a refused start or the abort thrown above all end up here.
            updateDiagnostic("auto_open_rejected");
        }
    }

    /**
     * isActivity is only used from API 31; earlier versions and any failure count as not an
     * acceptable intent.
     */
    private static boolean isTrustedActivityIntent(PendingIntent intent) {
        try {
            return Build.VERSION.SDK_INT >= 31
                    && intent != null
                    && WECHAT_PACKAGE.equals(intent.getCreatorPackage())
                    && intent.isActivity();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    private boolean isScreenInteractive() {
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return power != null && power.isInteractive();
    }

    /**
     * A missing KeyguardManager is treated as locked, which keeps filling off.
     */
    private boolean isDeviceLocked() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard == null
                || keyguard.isKeyguardLocked()
                || keyguard.isDeviceLocked();
    }

    /**
     * Filling needs the screen interactive and the device unlocked; both are read live on every
     * call.
     */
    private boolean isScreenAvailable() {
        return isScreenInteractive() && !isDeviceLocked();
    }

    /**
     * Compares by id only and rereads the store each time, so a replaced or cleared draft is
     * noticed.
     */
    private boolean isCurrentDraft(@NonNull DraftStore.PendingDraft expected) {
        DraftStore.PendingDraft current = new DraftStore(this).get();
        return current != null && current.id.equals(expected.id);
    }

    /**
     * Live gate used before and inside every write: settings allow this draft, this instance is
     * the connected service, the screen is on and unlocked, and the draft is still the stored one;
     * AutoOpenPolicy.canFill combines them.
     */
    private boolean mayContinueFill(@NonNull DraftStore.PendingDraft draft) {
        return AutoOpenPolicy.canFill(settingsAllowDraft(new SettingsStore(this), draft),
                serviceConnected && connectedService == this,
                isScreenInteractive(), isDeviceLocked(), isCurrentDraft(draft));
    }

    /**
     * Notification drafts need the text setting plus an allowed sender or an allowed non-empty
     * speaker; a draft whose sender is not allowed still passes when its speaker is.
     */
    private static boolean settingsAllowDraft(@NonNull SettingsStore settings,
            @NonNull DraftStore.PendingDraft draft) {
        if (!settings.enabled()) {
            return false;
        }
        if (!draft.notificationSource) {
            // Drafts that did not come from a notification are governed by the image setting.
            return settings.imageEnabled();
        }
        return settings.textEnabled()
                && (settings.senderAllowed(draft.sender)
                || (!draft.speaker.isEmpty() && settings.senderAllowed(draft.speaker)));
    }

    /**
     * Resets per-draft state, restoring any injected clip, and removes every callback on the
     * handler, including verification polls, fallback commits, the clipboard restore and the
     * auto-open timeout.
     */
    private void cancelAllWork() {
        resetAttemptState();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Shared teardown for unbind and destroy; connectedService is cleared only while it still
     * points at this instance, so a newer instance is left alone.
     */
    private void stopServiceWork() {
        WechatNotificationListener.invalidatePendingWork();
        cancelAllWork();
        if (connectedService == this) {
            connectedService = null;
        }
        if (settingsPreferences != null) {
            settingsPreferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
            settingsPreferences = null;
        }
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
            screenReceiverRegistered = false;
        }
    }

    /**
     * Static readers for the status written by updateConnectionState, markHeartbeat and
     * updateDiagnostic; 0 and not_connected come back before anything was written.
     */
    public static long lastHeartbeat(@NonNull Context context) {
        return context.getSharedPreferences(STATE_PREFS, MODE_PRIVATE).getLong("last_heartbeat", 0);
    }

    @NonNull
    public static String lastDiagnostic(@NonNull Context context) {
        return context.getSharedPreferences(STATE_PREFS, MODE_PRIVATE)
                .getString("last_diagnostic", "not_connected");
    }

    /**
     * One pending attempt at a time; requests while an attempt is queued, a write is being
     * verified or filling is blocked are dropped, not queued.
     */
    private void scheduleAttempt(long delayMs) {
        if (attemptScheduled || fillInProgress || automaticFillBlocked) {
            return;
        }
        attemptScheduled = true;
        handler.postDelayed(fillRunnable, delayMs);
    }

    /**
     * One fill attempt: rechecks settings and draft, scans the active target window, then retries
     * later, blocks the draft, finishes when the editor already holds the reply, or writes the
     * reply with ACTION_SET_TEXT and starts verification. Only an empty editor in a conversation
     * whose title matches the sender is written to.
     */
    private void runFillAttempt() {
        attemptScheduled = false;
        // A write is being verified or a fallback is pending, and that path decides the outcome.
        if (fillInProgress) {
            return;
        }

        SettingsStore settings = new SettingsStore(this);
        if (!settings.enabled()) {
            return;
        }

        DraftStore store = new DraftStore(this);
        DraftStore.PendingDraft draft = store.get();
        if (draft == null) {
            resetAttemptState();
            return;
        }
        // Screen, lock, settings or connection no longer allow filling, so all queued work for
        // this draft is dropped.
        if (!mayContinueFill(draft)) {
            cancelAllWork();
            return;
        }
        String key = draftKey(draft);
        if (!key.equals(activeDraftKey)) {
            activeDraftKey = key;
            retryCount = 0;
            verificationCount = 0;
            inputConnectionFallbackScheduled = false;
            inputConnectionFallbackAttempted = false;
            clipboardFallbackScheduled = false;
            clipboardFallbackAttempted = false;
            automaticFillBlocked = false;
        }

        // A null scan means no active application window of the target package could be read.
        RootScan scan = scanWechatWindows(draft);
        if (scan == null) {
            retryLater("wechat_window_not_ready");
            return;
        }
        try {
            // A missing title match or package is treated as transient and retried, while a screen
            // without conversation controls, or with other text in an input, blocks the draft.
            if (!scan.senderMatched) {
                retryLater("conversation_not_matched");
                return;
            }
            if (!scan.packageConfirmed) {
                retryLater("wechat_package_not_confirmed");
                return;
            }
            if (!scan.hasConversationChrome || scan.hasNonEmptyEditor) {
                blockAutomaticAttempt(scan.hasNonEmptyEditor
                        ? "editor_contains_user_text"
                        : "conversation_not_matched");
                return;
            }
            if (scan.editor == null) {
                if (scan.hasNonEmptyEditor) {
                    updateDiagnostic("editor_contains_user_text");
                    retryCount = 0;
                    return;
                }
                retryLater("editor_not_found");
                return;
            }
            AccessibilityNodeInfo editor = scan.editor;
            // Any of these properties makes the node unsafe to write; all of them are recorded as
            // password_editor_blocked.
            if (editor.isPassword() || !editor.isEnabled() || !editor.isVisibleToUser()
                    || !WECHAT_PACKAGE.contentEquals(editor.getPackageName())) {
                blockAutomaticAttempt("password_editor_blocked");
                return;
            }
            CharSequence existing = editor.getText();
            // The editor already shows exactly the reply, for example after an earlier write that
            // was not verified in time, so the draft is finished without writing again.
            if (draft.reply.contentEquals(existing == null ? "" : existing)) {
                finishSuccessfulFill(store, draft, true);
                return;
            }
            // Text other than the reply belongs to the user and is never replaced.
            if (!TextUtils.isEmpty(existing)) {
                blockAutomaticAttempt("editor_contains_user_text");
                return;
            }

            // The draft identity is rechecked again right before the write itself.
            if (!mayContinueFill(draft)) {
                return;
            }
            // Focus comes first so the input-connection and clipboard fallbacks, which require a
            // focused editor, can take over if this write is rejected.
            editor.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
            Bundle arguments = new Bundle();
            arguments.putCharSequence(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                    draft.reply);
            // Re-read the live node immediately before the first write after focus.
            RootScan writeScan = scanWechatWindows(draft);
            // The rescan must again show a safe, empty editor in the matched conversation;
            // otherwise its editor is released and the draft is blocked rather than retried.
            boolean stillWritable = writeScan != null && isSafeEditableWechatEditor(writeScan)
                    && mayContinueFill(draft);
            if (!stillWritable) {
                if (writeScan != null) {
                    writeScan.recycle();
                }
                blockAutomaticAttempt("conversation_changed_during_fill");
                return;
            }
            boolean accepted;
            try {
                // performIfCurrent runs the write only while the stored draft is still this one,
                // and SET_TEXT goes to the freshly scanned node, not the node focused above.
                accepted = store.performIfCurrent(draft, () -> {
                    if (!mayContinueFill(draft)) {
                        return false;
                    }
                    return writeScan.editor.performAction(
                            AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
                });
            } finally {
                writeScan.recycle();
            }
            // A rejected SET_TEXT tries the input connection first, then the clipboard, with
            // actionMayHaveSucceeded false so a failing fallback retries instead of blocking; if
            // neither can be queued, the attempt is retried.
            if (!accepted) {
                if (!scheduleInputConnectionFallback(draft, key, false)
                        && !scheduleClipboardFallback(draft, key, false)) {
                    retryLater("set_text_rejected");
                }
                return;
            }
            // fillInProgress keeps event-driven attempts away while verifyFill polls; the first
            // check runs 260 ms after the write.
            fillInProgress = true;
            verificationCount = 0;
            updateDiagnostic("set_text_accepted");
            handler.postDelayed(() -> verifyFill(draft, key), 260);
        } finally {
            // The editor from the first scan is released on every path; the write scan was
            // released on its own above.
            if (scan.editor != null) {
                scan.editor.recycle();
            }
        }
    }

    /**
     * Polls whether the reply really appeared. Success clears the draft, a changed conversation or
     * user text blocks it, and otherwise it checks three times in all before moving to the
     * fallbacks with actionMayHaveSucceeded true; if none can run it blocks with a diagnostic
     * naming the last route tried.
     */
    private void verifyFill(@NonNull DraftStore.PendingDraft draft, @NonNull String key) {
        // A different active key means this poll belongs to an earlier draft or state was reset,
        // so it stops quietly.
        if (!key.equals(activeDraftKey)) {
            return;
        }
        if (!mayContinueFill(draft)) {
            cancelAllWork();
            return;
        }
        DraftStore store = new DraftStore(this);
        DraftStore.PendingDraft current = store.get();
        if (current == null || !key.equals(draftKey(current))) {
            return;
        }
        RootScan scan = scanWechatWindows(draft);
        boolean verified;
        boolean blockedByUserText;
        boolean conversationStillSafe;
        boolean inputConnectionTargetSafe;
        if (scan == null) {
            verified = false;
            blockedByUserText = false;
            conversationStillSafe = false;
            inputConnectionTargetSafe = false;
        } else {
            try {
                conversationStillSafe = scan.senderMatched && scan.packageConfirmed
                        && scan.hasConversationChrome;
                // The input connection is only trusted to describe this editor when the matched
                // editor is the focused node of the target package.
                inputConnectionTargetSafe = conversationStillSafe && scan.editor != null
                        && scan.editor.isFocused()
                        && WECHAT_PACKAGE.contentEquals(scan.editor.getPackageName());
                CharSequence text = scan.editor == null ? null : scan.editor.getText();
                // Verified only when the editor shows exactly the reply and no other scored input
                // holds other text.
                verified = scan.editor != null && conversationStillSafe && !scan.hasNonEmptyEditor
                        && draft.reply.contentEquals(text == null ? "" : text);
                // User text is assumed when a scored input holds other text and no empty or
                // matching editor was found.
                blockedByUserText = scan.hasNonEmptyEditor && scan.editor == null;
            } finally {
                if (scan.editor != null) {
                    scan.editor.recycle();
                }
            }
        }
        if (verified) {
            fillInProgress = false;
            finishSuccessfulFill(store, draft, true);
            return;
        }
        if (!conversationStillSafe) {
            fillInProgress = false;
            blockAutomaticAttempt("conversation_changed_during_fill");
            return;
        }

        // After an input connection commit, the input connection can confirm text that the
        // accessibility node does not report.
        if (inputConnectionFallbackAttempted && inputConnectionTargetSafe) {
            InputConnectionTextState fallbackState = inspectInputConnectionText(draft.reply);
            if (fallbackState == InputConnectionTextState.MATCH) {
                fillInProgress = false;
                finishSuccessfulFill(store, draft, true);
                return;
            }
            if (fallbackState == InputConnectionTextState.OTHER) {
                fillInProgress = false;
                blockAutomaticAttempt("user_text_preserved");
                return;
            }
        }
        if (blockedByUserText) {
            fillInProgress = false;
            blockAutomaticAttempt("user_text_preserved");
            return;
        }

        // Trace: the first failing poll raises the count from 0 to 1 and the second to 2, each
        // rescheduled 320 ms later; the third failing poll makes 3 and falls through to the
        // fallbacks.
        verificationCount++;
        if (verificationCount < 3) {
            handler.postDelayed(() -> verifyFill(draft, key), 320);
            return;
        }

        // The earlier write may have landed unseen, so fallbacks are queued with
        // actionMayHaveSucceeded true and their failures block instead of retrying, which avoids a
        // second copy of the reply.
        fillInProgress = false;
        if (!inputConnectionFallbackAttempted
                && scheduleInputConnectionFallback(draft, key, true)) {
            return;
        }
        if (!clipboardFallbackAttempted
                && scheduleClipboardFallback(draft, key, true)) {
            return;
        }

        // Names the most recent route tried: clipboard, then input connection, then the plain
        // SET_TEXT.
        String diagnostic = clipboardFallbackAttempted
                ? "clipboard_paste_unverified"
                : inputConnectionFallbackAttempted
                ? "input_connection_unverified"
                : "set_text_unverified";
        blockAutomaticAttempt(diagnostic);
    }

    /**
     * Queues an input-connection commit once focus settles and reports whether it did, so callers
     * can move on to the clipboard. Refused below API 33, when already queued or tried for this
     * draft, or while filling is blocked.
     */
    private boolean scheduleInputConnectionFallback(@NonNull DraftStore.PendingDraft draft,
            @NonNull String key, boolean actionMayHaveSucceeded) {
        if (Build.VERSION.SDK_INT < 33 || inputConnectionFallbackScheduled
                || inputConnectionFallbackAttempted || automaticFillBlocked) {
            return false;
        }
        inputConnectionFallbackScheduled = true;
        fillInProgress = true;
        updateDiagnostic("input_connection_waiting_for_focus");
        handler.postDelayed(() -> commitWithInputConnection(draft, key,
                actionMayHaveSucceeded), INPUT_CONNECTION_FOCUS_SETTLE_MS);
        return true;
    }

    /**
     * Queues a clipboard paste under the same once-per-draft rule; unlike the input connection it
     * has no API level limit.
     */
    private boolean scheduleClipboardFallback(@NonNull DraftStore.PendingDraft draft,
            @NonNull String key, boolean actionMayHaveSucceeded) {
        if (clipboardFallbackScheduled || clipboardFallbackAttempted || automaticFillBlocked) {
            return false;
        }
        clipboardFallbackScheduled = true;
        fillInProgress = true;
        updateDiagnostic("clipboard_paste_waiting_for_focus");
        handler.postDelayed(() -> commitWithClipboard(draft, key, actionMayHaveSucceeded),
                CLIPBOARD_FOCUS_SETTLE_MS);
        return true;
    }

    /**
     * Writes the reply through the accessibility input method's connection. It needs a safe,
     * focused, empty editor, a started input whose EditorInfo is a non-password text field of the
     * target package, and empty surrounding text, and rechecks all of these after a rescan right
     * before commitText. Failures before the write go to handleInputConnectionUnavailable, which
     * tries the clipboard.
     */
    private void commitWithInputConnection(@NonNull DraftStore.PendingDraft draft,
            @NonNull String key, boolean actionMayHaveSucceeded) {
        if (!key.equals(activeDraftKey)) {
            return;
        }
        inputConnectionFallbackScheduled = false;
        SettingsStore settings = new SettingsStore(this);
        DraftStore store = new DraftStore(this);
        DraftStore.PendingDraft current = store.get();
        // The draft may have been cleared, replaced or disallowed during the focus delay; the
        // commit is then dropped with no diagnostic.
        if (!settings.enabled() || current == null || !key.equals(draftKey(current))
                || !mayContinueFill(draft)) {
            fillInProgress = false;
            return;
        }

        RootScan scan = scanWechatWindows(draft);
        if (scan == null) {
            handleInputConnectionUnavailable(draft, key, actionMayHaveSucceeded,
                    "input_connection_window_unavailable");
            return;
        }
        try {
            if (!isSafeEditableWechatEditor(scan) || !scan.editor.isFocused()) {
                handleInputConnectionUnavailable(draft, key, actionMayHaveSucceeded,
                        "input_connection_editor_not_safe");
                return;
            }
            InputMethod inputMethod = getInputMethod();
            if (inputMethod == null || !inputMethod.getCurrentInputStarted()) {
                handleInputConnectionUnavailable(draft, key, actionMayHaveSucceeded,
                        "input_connection_not_started");
                return;
            }
            EditorInfo editorInfo = inputMethod.getCurrentInputEditorInfo();
            if (!isSafeWechatEditorInfo(editorInfo)) {
                handleInputConnectionUnavailable(draft, key, actionMayHaveSucceeded,
                        "input_connection_editor_mismatch");
                return;
            }
            AccessibilityInputConnection connection = inputMethod.getCurrentInputConnection();
            if (connection == null) {
                handleInputConnectionUnavailable(draft, key, actionMayHaveSucceeded,
                        "input_connection_missing");
                return;
            }
            // Reads up to 4096 characters on each side of the cursor with no flags; an empty
            // result is taken to mean the field is empty.
            SurroundingText surroundingText = connection.getSurroundingText(4096, 4096, 0);
            if (surroundingText == null || surroundingText.getText() == null) {
                handleInputConnectionUnavailable(draft, key, actionMayHaveSucceeded,
                        "input_connection_text_unknown");
                return;
            }
            CharSequence currentInputText = surroundingText.getText();
            // The reply is already in place, for example from a SET_TEXT that landed late, so the
            // draft is finished.
            if (draft.reply.contentEquals(currentInputText)) {
                fillInProgress = false;
                finishSuccessfulFill(store, draft, true);
                return;
            }
            if (!TextUtils.isEmpty(currentInputText)) {
                fillInProgress = false;
                blockAutomaticAttempt("user_text_preserved");
                return;
            }
            // Marked as attempted before the write, so any exception from here on blocks the draft
            // instead of falling back, since the text may already be committed.
            inputConnectionFallbackAttempted = true;
            verificationCount = 0;

            RootScan writeScan = scanWechatWindows(draft);
            boolean stillWritable = writeScan != null
                    && isSafeEditableWechatEditor(writeScan)
                    && writeScan.editor.isFocused()
                    && mayContinueFill(draft);
            if (!stillWritable) {
                if (writeScan != null) {
                    writeScan.recycle();
                }
                handleInputConnectionUnavailable(draft, key, actionMayHaveSucceeded,
                        "input_connection_editor_not_safe");
                return;
            }
            // The rescan was needed only for its checks; the input connection does the writing.
            writeScan.recycle();
            // The input session can change during the rescan, so the EditorInfo and surrounding
            // text are read again from a fresh connection.
            if (!inputMethod.getCurrentInputStarted()
                    || !isSafeWechatEditorInfo(inputMethod.getCurrentInputEditorInfo())) {
                handleInputConnectionUnavailable(draft, key, actionMayHaveSucceeded,
                        "input_connection_editor_mismatch");
                return;
            }
            AccessibilityInputConnection writeConnection = inputMethod.getCurrentInputConnection();
            SurroundingText writeSurroundingText = writeConnection == null
                    ? null : writeConnection.getSurroundingText(4096, 4096, 0);
            // An unreadable or non-empty field at this point blocks rather than falls back,
            // because another route could now add to the user's text.
            if (writeSurroundingText == null || writeSurroundingText.getText() == null
                    || !TextUtils.isEmpty(writeSurroundingText.getText())) {
                blockAutomaticAttempt("user_text_preserved");
                fillInProgress = false;
                return;
            }
            updateDiagnostic("input_connection_committed");
            // If the draft changed or permissions no longer hold, everything is cancelled;
            // commitText with cursor position 1 leaves the cursor after the inserted reply.
            if (!store.performIfCurrent(draft, () -> {
                // Final guard next to the write: the draft and the fill permissions must still hold.
                if (!mayContinueFill(draft)) {
                    return false;
                }
                writeConnection.commitText(draft.reply, 1, null);
                return true;
            })) {
                cancelAllWork();
                return;
            }
            // Confirm the committed text through a later scan.
            handler.postDelayed(() -> verifyFill(draft, key), 320);
        } catch (RuntimeException | LinkageError error) {
            fillInProgress = false;
            if (inputConnectionFallbackAttempted) {
                blockAutomaticAttempt("input_connection_failed");
            } else {
                handleInputConnectionUnavailable(draft, key, actionMayHaveSucceeded,
                        "input_connection_failed");
            }
        } finally {
            // The first scan's editor is released on every path, including the early returns.
            scan.recycle();
        }
    }

    /**
     * Writes the reply by placing it on the clipboard and pasting into the editor. The previous
     * clip is saved first and put back 1.2 seconds after an accepted paste, or at once on any
     * failure, but only while the injected clip is still on the clipboard.
     */
    private void commitWithClipboard(@NonNull DraftStore.PendingDraft draft,
            @NonNull String key, boolean actionMayHaveSucceeded) {
        if (!key.equals(activeDraftKey)) {
            return;
        }
        clipboardFallbackScheduled = false;
        SettingsStore settings = new SettingsStore(this);
        DraftStore store = new DraftStore(this);
        DraftStore.PendingDraft current = store.get();
        if (!settings.enabled() || current == null || !key.equals(draftKey(current))
                || !mayContinueFill(draft)) {
            fillInProgress = false;
            return;
        }

        RootScan scan = scanWechatWindows(draft);
        if (scan == null) {
            handleClipboardUnavailable(actionMayHaveSucceeded, "clipboard_paste_window_unavailable");
            return;
        }
        try {
            if (!isSafeClipboardEditor(scan)) {
                handleClipboardUnavailable(actionMayHaveSucceeded, "clipboard_paste_editor_not_safe");
                return;
            }
            CharSequence currentText = scan.editor.getText();
            if (draft.reply.contentEquals(currentText == null ? "" : currentText)) {
                fillInProgress = false;
                finishSuccessfulFill(store, draft, true);
                return;
            }
            if (!TextUtils.isEmpty(currentText)) {
                fillInProgress = false;
                blockAutomaticAttempt("user_text_preserved");
                return;
            }

            // Focus is requested because the paste rescan below must find the editor focused.
            scan.editor.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                handleClipboardUnavailable(actionMayHaveSucceeded, "clipboard_paste_unavailable");
                return;
            }
            ClipData previous;
            // A clip that cannot be read could not be restored later, so the clipboard is left
            // untouched and the draft is blocked.
            try {
                previous = clipboard.getPrimaryClip();
            } catch (RuntimeException clipboardReadProtection) {
                fillInProgress = false;
                blockAutomaticAttempt("clipboard_paste_read_failed");
                return;
            }
            ClipData injected = ClipData.newPlainText(CLIPBOARD_LABEL, draft.reply);
            try {
                clipboard.setPrimaryClip(injected);
                // Ownership is recorded only once setPrimaryClip succeeds, so a failed write never
                // leads to a restore.
                clipboardBeforeFallback = previous;
                clipboardFallbackText = draft.reply;
                clipboardOwned = true;
            } catch (RuntimeException clipboardWriteProtection) {
                handleClipboardUnavailable(actionMayHaveSucceeded, "clipboard_paste_write_failed");
                return;
            }

            RootScan pasteScan = scanWechatWindows(draft);
            // The rescan must still show a safe, empty, focused editor that accepts paste;
            // otherwise the clip is restored at once.
            boolean stillWritable = pasteScan != null && isSafeClipboardEditor(pasteScan)
                    && pasteScan.editor.isFocused() && mayContinueFill(draft);
            if (!stillWritable) {
                if (pasteScan != null) {
                    pasteScan.recycle();
                }
                restoreClipboardIfOwned();
                handleClipboardUnavailable(actionMayHaveSucceeded, "clipboard_paste_editor_changed");
                return;
            }
            boolean accepted;
            try {
                accepted = store.performIfCurrent(draft, () -> {
                    // Paste changes the user's editor, so the fill permissions are checked once more.
                    if (!mayContinueFill(draft)) {
                        return false;
                    }
                    return pasteScan.editor.performAction(
                            AccessibilityNodeInfo.ACTION_PASTE);
                });
            } finally {
                pasteScan.recycle();
            }
            // The paste is checked by verifyFill from 320 ms on, while the saved clip comes back
            // at 1200 ms; both callbacks are removed if cancelAllWork runs first.
            if (accepted) {
                clipboardFallbackAttempted = true;
                verificationCount = 0;
                updateDiagnostic("clipboard_paste_attempted");
                handler.postDelayed(() -> verifyFill(draft, key), 320);
                // Restore later; restoration only replaces the clipboard while it still holds
                // the injected item.
                handler.removeCallbacks(clipboardRestoreRunnable);
                handler.postDelayed(clipboardRestoreRunnable, CLIPBOARD_RESTORE_DELAY_MS);
            } else {
                restoreClipboardIfOwned();
                handleClipboardUnavailable(actionMayHaveSucceeded, "clipboard_paste_rejected");
            }
        } catch (RuntimeException | LinkageError error) {
            // Any exception restores the clipboard; the outcome then follows
            // actionMayHaveSucceeded like the other clipboard failures.
            restoreClipboardIfOwned();
            fillInProgress = false;
            if (actionMayHaveSucceeded) {
                blockAutomaticAttempt("clipboard_paste_failed");
            } else {
                retryLater("clipboard_paste_failed");
            }
        } finally {
            scan.recycle();
        }
    }

    /**
     * Shared exit for clipboard failures: restore first, then block when an earlier write may have
     * landed, and retry when none did.
     */
    private void handleClipboardUnavailable(boolean actionMayHaveSucceeded,
            @NonNull String diagnostic) {
        restoreClipboardIfOwned();
        fillInProgress = false;
        if (actionMayHaveSucceeded) {
            blockAutomaticAttempt(diagnostic);
        } else {
            retryLater(diagnostic);
        }
    }

    /**
     * Same conditions as isSafeEditableWechatEditor, plus the node must offer ACTION_PASTE.
     */
    private static boolean isSafeClipboardEditor(@NonNull RootScan scan) {
        return scan.senderMatched && scan.packageConfirmed && scan.hasConversationChrome
                && scan.editor != null && !scan.hasNonEmptyEditor
                && !scan.editor.isPassword() && scan.editor.isVisibleToUser()
                && scan.editor.isEnabled()
                && WECHAT_PACKAGE.contentEquals(scan.editor.getPackageName())
                && TextUtils.isEmpty(scan.editor.getText())
                && (scan.editor.getActions() & AccessibilityNodeInfo.ACTION_PASTE) != 0;
    }

    /**
     * Hands a failed input-connection commit to the clipboard fallback; only when that cannot be
     * queued does it block or retry, depending on whether an earlier write may have landed.
     */
    private void handleInputConnectionUnavailable(@NonNull DraftStore.PendingDraft draft,
            @NonNull String key, boolean actionMayHaveSucceeded, @NonNull String diagnostic) {
        fillInProgress = false;
        if (!clipboardFallbackAttempted && scheduleClipboardFallback(draft, key,
                actionMayHaveSucceeded)) {
            return;
        }
        if (actionMayHaveSucceeded) {
            blockAutomaticAttempt(diagnostic);
        } else {
            retryLater(diagnostic);
        }
    }

    /**
     * Classifies what the input connection reports: MATCH for exactly the reply, EMPTY, OTHER for
     * any other text, and UNKNOWN whenever the API level, session, EditorInfo or connection rules
     * out reading. verifyFill finishes on MATCH, blocks on OTHER and keeps polling otherwise.
     */
    @NonNull
    private InputConnectionTextState inspectInputConnectionText(@NonNull CharSequence expectedText) {
        if (Build.VERSION.SDK_INT < 33) {
            return InputConnectionTextState.UNKNOWN;
        }
        try {
            InputMethod inputMethod = getInputMethod();
            if (inputMethod == null || !inputMethod.getCurrentInputStarted()
                    || !isSafeWechatEditorInfo(inputMethod.getCurrentInputEditorInfo())) {
                return InputConnectionTextState.UNKNOWN;
            }
            AccessibilityInputConnection connection = inputMethod.getCurrentInputConnection();
            if (connection == null) {
                return InputConnectionTextState.UNKNOWN;
            }
            SurroundingText surroundingText = connection.getSurroundingText(4096, 4096, 0);
            if (surroundingText == null || surroundingText.getText() == null) {
                return InputConnectionTextState.UNKNOWN;
            }
            CharSequence input = surroundingText.getText();
            if (TextUtils.equals(expectedText, input)) {
                return InputConnectionTextState.MATCH;
            }
            return TextUtils.isEmpty(input)
                    ? InputConnectionTextState.EMPTY : InputConnectionTextState.OTHER;
        } catch (RuntimeException | LinkageError e) {
            return InputConnectionTextState.UNKNOWN;
        }
    }

    /**
     * Write gate used right before SET_TEXT and input-connection commits: a matched conversation
     * with controls, an empty, enabled, visible, non-password editor of the target package, and no
     * other input holding text.
     */
    private static boolean isSafeEditableWechatEditor(@NonNull RootScan scan) {
        return scan.senderMatched && scan.packageConfirmed && scan.hasConversationChrome
                && scan.editor != null && !scan.hasNonEmptyEditor
                && !scan.editor.isPassword() && scan.editor.isVisibleToUser()
                && scan.editor.isEnabled()
                && WECHAT_PACKAGE.contentEquals(scan.editor.getPackageName())
                && TextUtils.isEmpty(scan.editor.getText());
    }

    private static boolean isSafeWechatEditorInfo(EditorInfo editorInfo) {
        if (editorInfo == null || !WECHAT_PACKAGE.equals(editorInfo.packageName)) {
            return false;
        }
        // Require text input and reject the password, visible password and web password variants.
        if ((editorInfo.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
            return false;
        }
        // Masking isolates the variation; a plain text field has variation 0 and passes, while the
        // three password variations are rejected.
        int variation = editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
        return variation != InputType.TYPE_TEXT_VARIATION_PASSWORD
                && variation != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                && variation != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }

    /**
     * Stops automatic filling for the current draft: restores any injected clip, drops the queued
     * attempt and records why. Verification polls and fallback commits already posted are not
     * removed here.
     */
    private void blockAutomaticAttempt(@NonNull String diagnostic) {
        restoreClipboardIfOwned();
        automaticFillBlocked = true;
        cancelPendingAttempt();
        updateDiagnostic(diagnostic);
    }

    /**
     * Clears the draft only if it is still the stored one and filling is still allowed, with
     * clearIfMatches making the clear conditional on the store. Afterwards it records the
     * diagnostic, logs, shows a long toast and resets per-draft state.
     */
    private void finishSuccessfulFill(@NonNull DraftStore store,
            @NonNull DraftStore.PendingDraft draft, boolean verified) {
        DraftStore.PendingDraft current = store.get();
        if (current == null || !draftKey(current).equals(draftKey(draft))) {
            return;
        }
        if (!mayContinueFill(draft) || !store.clearIfMatches(draft)) {
            return;
        }
        updateDiagnostic(verified ? "fill_verified" : "fill_accepted_unverified");
        if (verified) {
            // Only a verified fill is reported through the notifier.
            DraftNotifier.showFilled(this, draft.sender, draft.reply);
        }
        MainActivity.appendLog(this, "Draft filled - " + draft.sender
                + (verified ? "" : " (system accepted)"), false);
        Toast.makeText(this, "草稿已填入，请确认后手动发送", Toast.LENGTH_LONG).show();
        resetAttemptState();
    }

    /**
     * Later events still schedule attempts directly; this cap only limits the self-scheduled
     * retries.
     */
    private void retryLater(@NonNull String diagnostic) {
        updateDiagnostic(diagnostic);
        retryCount++;
        if (retryCount <= MAX_AUTOMATIC_RETRIES) {
            scheduleAttempt(RETRY_DELAY_MS);
        }
    }

    /**
     * Inspects the first active application window whose root belongs to the target package;
     * returns null when there is none, the window list is unavailable or reading fails. Roots of
     * skipped windows are recycled, and the caller owns the returned editor node.
     */
    @Nullable
    private RootScan scanWechatWindows(@NonNull DraftStore.PendingDraft draft) {
        try {
            List<AccessibilityWindowInfo> windows = getWindows();
            if (windows == null) {
                return null;
            }
            for (AccessibilityWindowInfo window : windows) {
                if (window == null || !window.isActive()
                        || window.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) {
                    continue;
                }
                AccessibilityNodeInfo root = window.getRoot();
                if (!isWechatRoot(root)) {
                    if (root != null) {
                        root.recycle();
                    }
                    continue;
                }
                return inspectRoot(root, draft);
            }
            return null;
        } catch (SecurityException exposedPrivateWindows) {
            // getWindows can throw SecurityException when interactive windows are unavailable to
            // the service, which is recorded apart from other failures.
            updateDiagnostic("interactive_windows_unavailable");
            return null;
        } catch (RuntimeException windowFailure) {
            updateDiagnostic("window_scan_failed");
            Log.w(TAG, "Accessibility window scan failed temporarily", windowFailure);
            return null;
        }
    }

    /**
     * Rejects a null root or one from another package, so packageConfirmed holds for every root
     * that reaches inspectRoot.
     */
    private static boolean isWechatRoot(@Nullable AccessibilityNodeInfo root) {
        if (root == null) {
            return false;
        }
        return WECHAT_PACKAGE.contentEquals(root.getPackageName());
    }

    /**
     * Breadth-first walk of one window that fills a RootScan. Title matches count only above
     * titleBottom, editor candidates are scored by editorScore, and the best-scoring empty or
     * reply-holding editor is kept unrecycled; every other visited or leftover node is recycled.
     */
    @NonNull
    private RootScan inspectRoot(@NonNull AccessibilityNodeInfo root,
            @NonNull DraftStore.PendingDraft draft) {
        RootScan result = new RootScan();
        result.packageConfirmed = WECHAT_PACKAGE.contentEquals(root.getPackageName());
        Rect rootBounds = new Rect();
        root.getBoundsInScreen(rootBounds);
        // Example: a root 2000 px tall at density 3 puts titleBottom at top plus min(240, 192) =
        // 192 px and editorTop at top plus 900 px. The height is at least 1, so an empty root
        // still yields a range.
        int rootHeight = Math.max(1, rootBounds.height());
        int titleBottom = rootBounds.top
                + Math.round(Math.min(rootHeight * 0.12f, 64f * getResources().getDisplayMetrics().density));
        int editorTop = rootBounds.top + Math.round(rootHeight * 0.45f);

        Deque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);
        int visited = 0;
        int bestEditorScore = Integer.MIN_VALUE;
        // visited is compared before it is incremented, so at most MAX_VISITED_NODES nodes are
        // dequeued.
        while (!queue.isEmpty() && visited++ < MAX_VISITED_NODES) {
            AccessibilityNodeInfo node = queue.removeFirst();
            Rect bounds = new Rect();
            node.getBoundsInScreen(bounds);
            boolean visible = node.isVisibleToUser() && !bounds.isEmpty();
            CharSequence text = node.getText();
            CharSequence description = node.getContentDescription();
            String combinedVisibleText = joinText(text, description);

            // A sender match must be visible, non-editable and end within the title band, so the
            // same name in a message or in the input does not count.
            if (visible && !node.isEditable() && bounds.bottom <= titleBottom
                    && (senderMatches(text == null ? "" : text.toString(), draft.sender)
                    || senderMatches(description == null ? "" : description.toString(),
                    draft.sender))) {
                result.senderMatched = true;
            }
            // Conversation controls may sit anywhere in the window; only visibility to the user is
            // required here, not non-empty bounds.
            if (node.isVisibleToUser() && containsConversationControl(combinedVisibleText)) {
                result.hasConversationChrome = true;
            }

            // A node qualifies by being editable, by being an EditText, or by offering SET_TEXT.
            boolean editCapable = node.isEditable()
                    || "android.widget.EditText".contentEquals(node.getClassName())
                    || (node.getActions() & AccessibilityNodeInfo.ACTION_SET_TEXT) != 0;
            if (visible && node.isEnabled() && editCapable) {
                boolean editorEmpty = TextUtils.isEmpty(text);
                boolean editorAlreadyHasDraft = draft.reply.contentEquals(
                        text == null ? "" : text);
                int score = editorScore(node, bounds, rootBounds, editorTop);
                // Any qualifying input with other text marks the window as holding user text, even
                // when a different empty editor wins.
                if (!editorEmpty && !editorAlreadyHasDraft && score >= MIN_EDITOR_SCORE) {
                    result.hasNonEmptyEditor = true;
                }
                // Strictly greater keeps the first of equally scored editors in breadth-first
                // order. The chosen node passes to the result, and setting node to null skips both
                // its children and its recycling.
                if ((editorEmpty || editorAlreadyHasDraft) && score >= MIN_EDITOR_SCORE
                        && score > bestEditorScore) {
                    if (result.editor != null) {
                        result.editor.recycle();
                    }
                    result.editor = node;
                    bestEditorScore = score;
                    node = null;
                }
            }
            if (node != null) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    AccessibilityNodeInfo child = node.getChild(i);
                    if (child != null) {
                        queue.addLast(child);
                    }
                }
                node.recycle();
            }
        }
        // Nodes left over by the visit cap are recycled without inspection.
        while (!queue.isEmpty()) {
            queue.removeFirst().recycle();
        }
        return result;
    }

    /**
     * Scores how much a node looks like the chat input. An editable, focusable EditText offering
     * SET_TEXT with its centre below editorTop scores 100 + 55 + 45 + 12 + 70 = 282; the same node
     * higher up scores 82, and a lower field whose id only mentions search scores 102, both under
     * 170.
     */
    private static int editorScore(@NonNull AccessibilityNodeInfo node, @NonNull Rect bounds,
            @NonNull Rect rootBounds, int editorTop) {
        int score = 0;
        if (node.isEditable()) {
            score += 100;
        }
        if ("android.widget.EditText".contentEquals(node.getClassName())) {
            score += 55;
        }
        if ((node.getActions() & AccessibilityNodeInfo.ACTION_SET_TEXT) != 0) {
            score += 45;
        }
        if (node.isFocusable()) {
            score += 12;
        }
        if (node.isFocused()) {
            score += 18;
        }
        // Position dominates: lying in the lower part of the window swings the score by 200
        // points.
        if (bounds.centerY() >= editorTop) {
            score += 70;
        } else {
            score -= 130;
        }

        String viewId = node.getViewIdResourceName();
        if (viewId != null) {
            String lowerViewId = viewId.toLowerCase(Locale.ROOT);
            if (lowerViewId.contains("chatting") || lowerViewId.contains("input")
                    || lowerViewId.contains("editor") || lowerViewId.contains("edit")) {
                score += 35;
            }
            if (lowerViewId.contains("search")) {
                score -= 180;
            }
        }
        CharSequence hint = node.getHintText();
        String placeholder = joinText(hint, node.getContentDescription()).toLowerCase(Locale.ROOT);
        if (containsAny(placeholder, "输入", "消息", "聊天", "message", "input")) {
            score += 25;
        }
        if (containsAny(placeholder, "搜索", "search")) {
            score -= 180;
        }
        // A field at least 35 percent as wide as the window gets a small bonus.
        if (rootBounds.width() > 0 && bounds.width() >= rootBounds.width() * 0.35f) {
            score += 15;
        }
        return score;
    }

    /**
     * Any of these labels, matched as a substring of a node's text or description, marks the
     * window as a conversation screen.
     */
    private static boolean containsConversationControl(@NonNull String value) {
        return containsAny(value, "按住说话", "切换到按住说话", "表情", "更多功能", "聊天信息", "发送");
    }

    /**
     * Delegates to AutoOpenPolicy.titleMatches so scanning and auto-open use the same title rule.
     */
    private static boolean senderMatches(@NonNull String visibleText, @NonNull String expected) {
        return AutoOpenPolicy.titleMatches(visibleText, expected);
    }

    /**
     * Trims both parts and joins them with a newline, dropping an empty or duplicate part; for
     * example (" Send ", "Send") gives "Send" and (null, "x") gives "x".
     */
    @NonNull
    private static String joinText(@Nullable CharSequence first, @Nullable CharSequence second) {
        String left = first == null ? "" : first.toString().trim();
        String right = second == null ? "" : second.toString().trim();
        if (left.isEmpty()) {
            return right;
        }
        if (right.isEmpty() || left.equals(right)) {
            return left;
        }
        return left + "\n" + right;
    }

    /**
     * Case-insensitive substring test under Locale.ROOT; an empty value never matches.
     */
    private static boolean containsAny(@NonNull String value, @NonNull String... needles) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (lower.contains(needle.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private static String draftKey(@NonNull DraftStore.PendingDraft draft) {
        // Identity, rather than content, distinguishes two identical messages received at
        // different times.
        return draft.id;
    }

    /**
     * Removes only the queued fill attempt; other handler callbacks stay.
     */
    private void cancelPendingAttempt() {
        handler.removeCallbacks(fillRunnable);
        attemptScheduled = false;
    }

    /**
     * Puts back the clip saved before a paste, or clears the clipboard when there was none, but
     * only while the clipboard still carries the injected label and reply text, so a clip the user
     * copied since is kept. The pending restore is cancelled and ownership is forgotten in every
     * case.
     */
    private void restoreClipboardIfOwned() {
        handler.removeCallbacks(clipboardRestoreRunnable);
        if (!clipboardOwned) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            ClipData current = clipboard == null ? null : clipboard.getPrimaryClip();
            boolean stillOwned = current != null
                    && current.getDescription() != null
                    && TextUtils.equals(CLIPBOARD_LABEL, current.getDescription().getLabel())
                    && current.getItemCount() > 0
                    && TextUtils.equals(clipboardFallbackText, current.getItemAt(0).getText());
            if (clipboard != null && stillOwned) {
                if (clipboardBeforeFallback != null) {
                    clipboard.setPrimaryClip(clipboardBeforeFallback);
                } else if (Build.VERSION.SDK_INT >= 28) {
                    // clearPrimaryClip is used from API 28; earlier versions overwrite with an
                    // empty plain-text clip instead.
                    clipboard.clearPrimaryClip();
                } else {
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
                }
            }
        } catch (RuntimeException clipboardRestoreProtection) {
            // A protected clipboard must not turn a fill into a failure.
        } finally {
            clipboardOwned = false;
            clipboardBeforeFallback = null;
            clipboardFallbackText = "";
        }
    }

    /**
     * Returns to idle: restores any injected clip, drops the queued attempt, clears flags and
     * counters and forgets the active draft. Other handler callbacks are not removed; verifyFill
     * and the commit methods stop on their own through the active-key check.
     */
    private void resetAttemptState() {
        restoreClipboardIfOwned();
        cancelPendingAttempt();
        fillInProgress = false;
        inputConnectionFallbackScheduled = false;
        inputConnectionFallbackAttempted = false;
        clipboardFallbackScheduled = false;
        clipboardFallbackAttempted = false;
        automaticFillBlocked = false;
        retryCount = 0;
        verificationCount = 0;
        activeDraftKey = "";
    }

    /**
     * Writes connection, heartbeat and diagnostic together, and restarts markHeartbeat's throttle.
     */
    private void updateConnectionState(boolean connected, @NonNull String diagnostic) {
        serviceConnected = connected;
        lastHeartbeatWriteAt = System.currentTimeMillis();
        getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit()
                .putBoolean("connected", connected)
                .putLong("last_heartbeat", System.currentTimeMillis())
                .putString("last_diagnostic", diagnostic)
                .apply();
    }

    /**
     * Throttled: events within 5 seconds of the last write only set the in-memory flag; for
     * example events at 0, 3 and 6 seconds write at 0 and 6.
     */
    private void markHeartbeat() {
        serviceConnected = true;
        long now = System.currentTimeMillis();
        if (now - lastHeartbeatWriteAt < 5_000) {
            return;
        }
        lastHeartbeatWriteAt = now;
        getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit()
                .putBoolean("connected", true)
                .putLong("last_heartbeat", now)
                .putString("last_diagnostic", "event_received")
                .apply();
    }

    /**
     * Every diagnostic also refreshes the heartbeat time but leaves the connected flag as it is.
     */
    private void updateDiagnostic(@NonNull String diagnostic) {
        getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit()
                .putLong("last_heartbeat", System.currentTimeMillis())
                .putString("last_diagnostic", diagnostic)
                .apply();
    }

    /**
     * Result of one window scan: the flags describe the whole window, and editor is an unrecycled
     * node owned by whoever holds the scan, to be released with recycle.
     */
    private static final class RootScan {
        AccessibilityNodeInfo editor;
        boolean senderMatched;
        boolean packageConfirmed;
        boolean hasConversationChrome;
        boolean hasNonEmptyEditor;

        int rank() {
            int value = 0;
            if (senderMatched) {
                value += 4;
            }
            if (editor != null) {
                value += 2;
            }
            if (hasConversationChrome) {
                value++;
            }
            if (hasNonEmptyEditor) {
                value++;
            }
            return value;
        }

        /**
         * Releases only the editor node; the flags stay readable afterwards.
         */
        void recycle() {
            if (editor != null) {
                editor.recycle();
                editor = null;
            }
        }
    }

    /**
     * Outcome of reading the input connection in inspectInputConnectionText.
     */
    private enum InputConnectionTextState {
        MATCH,
        EMPTY,
        OTHER,
        UNKNOWN
    }
}
