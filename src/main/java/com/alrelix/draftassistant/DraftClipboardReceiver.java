/*
 * Handles the copy-draft notification action. It checks that the broadcast still refers to the
 * stored pending draft, then stops pending auto-fill work, copies the reply to the clipboard and
 * clears the draft. DraftNotifier.show supplies the extras. The id, creation time and reply hash
 * must all equal the current DraftStore entry; otherwise a stale-draft toast appears and nothing
 * changes.
 */
package com.alrelix.draftassistant;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class DraftClipboardReceiver extends BroadcastReceiver {
    static final String ACTION_COPY_DRAFT = "com.alrelix.draftassistant.action.COPY_DRAFT";
    static final String EXTRA_DRAFT_ID = "draft_id";
    static final String EXTRA_CREATED_AT = "draft_created_at";
    static final String EXTRA_REPLY_HASH = "draft_reply_hash";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_COPY_DRAFT.equals(intent.getAction())) return;
        DraftStore store = new DraftStore(context);
        DraftStore.PendingDraft draft = store.get();
        // Missing extras fall back to -1 and 0, which fail the comparison for a normally stored
        // draft.
        long expectedCreatedAt = intent.getLongExtra(EXTRA_CREATED_AT, -1L);
        int expectedReplyHash = intent.getIntExtra(EXTRA_REPLY_HASH, 0);
        if (draft == null
                || !draft.id.equals(intent.getStringExtra(EXTRA_DRAFT_ID))
                || draft.createdAt != expectedCreatedAt
                || draft.reply.hashCode() != expectedReplyHash) {
            Toast.makeText(context, "这条草稿已失效，请使用最新草稿",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            Toast.makeText(context, "系统剪贴板暂不可用", Toast.LENGTH_SHORT).show();
            return;
        }
        // Auto-fill work is cancelled before the clipboard is written, so the accessibility
        // service does not also fill this draft.
        WechatDraftAccessibilityService.cancelPendingWork();
        clipboard.setPrimaryClip(ClipData.newPlainText("聚慧草稿", draft.reply));
        // Clears by id, so a newer draft stored in the meantime is left in place.
        store.clearIfMatches(draft);
        Toast.makeText(context, "草稿已复制并停止自动填入，请粘贴后手动发送",
                Toast.LENGTH_LONG).show();
    }
}
