/*
 * Keeps at most one pending draft in a private SharedPreferences file; each put overwrites the
 * previous draft with a fresh random id and creation time. Every method locks on DraftStore.class,
 * so separately created instances in the receiver, the notifier and elsewhere serialize against
 * each other within the process. get discards drafts older than one hour. The conditional clear
 * methods and performIfCurrent act only if the caller's draft is still the stored one.
 */
package com.alrelix.draftassistant;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.function.BooleanSupplier;

final class DraftStore {
    private static final String NAME = "alrelix_pending_draft";
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    static final long MAX_AGE_MS = 60L * 60L * 1000L;

    private final SharedPreferences prefs;

    DraftStore(Context context) {
        this.prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    PendingDraft put(String sender, String reply, String source, String category) {
        // Defaults the origin to image and the speaker to empty.
        return put(sender, reply, source, category, false, "");
    }

    PendingDraft put(
            String sender,
            String reply,
            String source,
            String category,
            boolean notificationSource,
            String speaker) {
        synchronized (DraftStore.class) {
            String id = UUID.randomUUID().toString();
            long createdAt = System.currentTimeMillis();
            // apply updates the in-memory preferences at once and writes to disk later, so a
            // following get in this process already sees the new draft.
            prefs.edit()
                    .putString("id", id)
                    .putString("sender", sender)
                    .putString("reply", reply)
                    .putString("source", source)
                    .putString("category", category)
                    .putString("origin", notificationSource ? "notification" : "image")
                    .putString("speaker", speaker)
                    .putLong("created_at", createdAt)
                    .apply();
            return new PendingDraft(id, sender, reply, source, category, createdAt,
                    notificationSource, speaker);
        }
    }

    PendingDraft get() {
        synchronized (DraftStore.class) {
            String reply = prefs.getString("reply", "");
            // An empty reply means no draft is stored.
            if (reply.isEmpty()) return null;
            // Drafts stored without an id fall back to one derived from their timestamp.
            PendingDraft draft = new PendingDraft(
                    prefs.getString("id", "legacy-" + prefs.getLong("created_at", 0L)),
                    prefs.getString("sender", ""),
                    reply,
                    prefs.getString("source", ""),
                    prefs.getString("category", ""),
                    prefs.getLong("created_at", 0L),
                    !"image".equals(prefs.getString("origin", "notification")),
                    prefs.getString("speaker", ""));
            // A missing created_at reads as 0, so such a draft always counts as expired and is
            // cleared.
            if (System.currentTimeMillis() - draft.createdAt > MAX_AGE_MS) {
                clear();
                return null;
            }
            return draft;
        }
    }

    void clear() {
        synchronized (DraftStore.class) {
            prefs.edit().clear().apply();
        }
    }

    /**
     * Matches on timestamp and reply text rather than on id.
     */
    boolean clearIfMatches(long createdAt, String reply) {
        synchronized (DraftStore.class) {
            // The nested lock is reentrant, and get may itself clear an expired draft before the
            // comparison.
            PendingDraft current = get();
            if (current == null || current.createdAt != createdAt
                    || !current.reply.equals(reply)) {
                return false;
            }
            clear();
            return true;
        }
    }

    boolean clearIfMatches(PendingDraft expected) {
        synchronized (DraftStore.class) {
            PendingDraft current = get();
            if (current == null || !current.id.equals(expected.id)) return false;
            clear();
            return true;
        }
    }

    /**
     * The operation runs while the lock is held, so no put or clear can interleave. Its result is
     * returned as is, and the method returns false without running it when the draft is gone or
     * replaced.
     */
    boolean performIfCurrent(PendingDraft expected, BooleanSupplier operation) {
        synchronized (DraftStore.class) {
            PendingDraft current = get();
            if (current == null || !current.id.equals(expected.id)) return false;
            return operation.getAsBoolean();
        }
    }

    /**
     * A snapshot of the stored values that does not follow later writes to the preferences.
     */
    static final class PendingDraft {
        final String id;
        final String sender;
        final String reply;
        final String source;
        final String category;
        final long createdAt;
        final boolean notificationSource;
        final String speaker;

        PendingDraft(String id, String sender, String reply, String source, String category,
                long createdAt, boolean notificationSource, String speaker) {
            this.id = id;
            this.sender = sender;
            this.reply = reply;
            this.source = source;
            this.category = category;
            this.createdAt = createdAt;
            this.notificationSource = notificationSource;
            this.speaker = speaker;
        }
    }
}
