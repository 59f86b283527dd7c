/*
 * Stand-in for the Wear OS support library's ComplicationText, which no registry here serves:
 * a plain text that reads the same at any time.
 */
package android.support.wearable.complications;

import android.content.Context;

public class ComplicationText {
    private final CharSequence text;

    /**
     * The support library makes texts through factories such as plainText, not through a public
     * constructor.
     */
    public ComplicationText(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText(Context context, long dateTimeMillis) {
        return text;
    }
}
