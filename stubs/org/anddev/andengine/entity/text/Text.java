// Stand-in for AndEngine GLES1 (not the real library): bookkeeping only, nothing is drawn.
package org.anddev.andengine.entity.text;

import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.font.Font;

/** A string in a font, as wide as its longest line and as high as its lines. */
public class Text extends Shape {
    private final Font mFont;
    protected String mText;

    public Text(float pX, float pY, Font pFont, String pText) {
        super(pX, pY, 0, 0);
        mFont = pFont;
        updateText(pText);
    }

    protected void updateText(String pText) {
        mText = pText;
        float width = 0;
        String[] lines = pText.split("\n", -1);
        for (String line : lines) width = Math.max(width, mFont.getStringWidth(line));
        setSize(width, lines.length * mFont.getLineHeight());
    }

    public String getText() {
        return mText;
    }

    public Font getFont() {
        return mFont;
    }
}
