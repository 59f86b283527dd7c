/*
 * Stand-in for the Wear OS support library's ComplicationData, which no registry here serves.
 * The host makes one to hand a provider's value to the face.
 */
package android.support.wearable.complications;

public class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;

    private final int type;
    private final ComplicationText shortText;

    public ComplicationData(int type, ComplicationText shortText) {
        this.type = type;
        this.shortText = shortText;
    }

    public ComplicationText getShortText() {
        return shortText;
    }
}
