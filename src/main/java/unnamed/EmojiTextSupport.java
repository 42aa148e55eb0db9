/*
 * Wraps a new EmojiSupportImpl for the TextView and holds it as an Object.
 */
package unnamed;

import android.widget.TextView;

public final class EmojiTextSupport {
    public final Object impl;

    public EmojiTextSupport(TextView textView) {
        this.impl = new EmojiSupportImpl(textView);
    }
}
