/*
 * Stand-in for the Wear OS support library's ComplicationData, which no registry here serves.
 * The host makes one to hand a provider's value to the face; it carries only the short text that
 * the face reads.
 */
package android.support.wearable.complications;

public class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;

    private final ComplicationText shortText;

    /**
     * The support library builds this data with a Builder and a type; this stub's constructor
     * takes only the short text.
     */
    public ComplicationData(ComplicationText shortText) {
        this.shortText = shortText;
    }

    public ComplicationText getShortText() {
        return shortText;
    }
}
