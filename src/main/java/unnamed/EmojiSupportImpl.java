/*
 * Creates an EmojiTextViewHelper for the TextView with false as its second argument and passes
 * filter and enabled calls straight to it. setEnabled and applyEnabled make the same call.
 */
package unnamed;

import android.text.InputFilter;
import android.widget.TextView;

import androidx.emoji2.viewsintegration.EmojiTextViewHelper;

/** Hands the emoji work for one TextView on to androidx.emoji2's EmojiTextViewHelper. */
public final class EmojiSupportImpl {
    private final EmojiTextViewHelper helper;

    public EmojiSupportImpl(TextView textView) {
        this.helper = new EmojiTextViewHelper(textView, false);
    }

    public final InputFilter[] getFilters(InputFilter[] filters) {
        return helper.getFilters(filters);
    }

    public final void setEnabled(boolean enabled) {
        helper.setEnabled(enabled);
    }

    public final void applyEnabled(boolean enabled) {
        // setEnabled both records the flag and updates the TextView's filters and transformation.
        helper.setEnabled(enabled);
    }
}
