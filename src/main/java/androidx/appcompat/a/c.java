/*
 * Holds one styleable index table: slot 14 holds the emojiCompatEnabled attribute, and every other
 * slot is zero.
 */
package androidx.appcompat.a;

/** Styleable attributes read by unnamed.TextViewEmojiHelper; only index 14, the emoji "enabled" flag, is read. */
public final class c {
    public static final int[] i = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, androidx.appcompat.R.attr.emojiCompatEnabled};

    private c() {}
}
