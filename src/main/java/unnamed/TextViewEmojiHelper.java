/*
 * Connects a TextView to an emoji support helper built for it: input filters and the enabled state
 * are passed to the helper's implementation, which must be an EmojiSupportImpl for the casts to
 * hold. loadAttributes reads the enabled flag from the view's styled attributes and applies it.
 */
package unnamed;

import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.TextView;

public final class TextViewEmojiHelper {
    public final EmojiTextSupport helper;
    public final TextView textView;

    public TextViewEmojiHelper(TextView textView) {
        this.textView = textView;
        this.helper = new EmojiTextSupport(textView);
    }

    public final InputFilter[] getFilters(InputFilter[] filters) {
        return ((EmojiSupportImpl) this.helper.impl).getFilters(filters);
    }

    public final void loadAttributes(AttributeSet attributeSet, int defStyleAttr) {
        boolean enabled = true;
        TypedArray attributes = this.textView.getContext().obtainStyledAttributes(attributeSet, androidx.appcompat.a.c.i, defStyleAttr, 0);
        try {
            // Enabled stays true unless attribute index 14 is present; the TypedArray is recycled
            // in finally even if reading throws.
            if (attributes.hasValue(14)) {
                enabled = attributes.getBoolean(14, true);
            }
        } finally {
            attributes.recycle();
        }
        applyEnabled(enabled);
    }

    public final void setEnabled(boolean enabled) {
        ((EmojiSupportImpl) this.helper.impl).setEnabled(enabled);
    }

    public final void applyEnabled(boolean enabled) {
        ((EmojiSupportImpl) this.helper.impl).applyEnabled(enabled);
    }
}
