/*
 * Immutable result of one AI decision; the constructor turns a null category, reply or raw into an
 * empty string and trims reply, so readers need no null checks.
 */
package com.alrelix.draftassistant;

final class DraftDecision {
    final boolean shouldDraft;
    final String category;
    final String reply;
    final String raw;

    DraftDecision(boolean shouldDraft, String category, String reply, String raw) {
        this.shouldDraft = shouldDraft;
        this.category = category == null ? "" : category;
        this.reply = reply == null ? "" : reply.trim();
        this.raw = raw != null ? raw : "";
    }
}
