/*
 * Clickable span drawn underlined; skipping super leaves the text's colour, and subclasses supply
 * onClick.
 */
package bravevex.lonicera.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class UnderlineClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
    }

}
