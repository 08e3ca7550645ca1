/*
 * Text view that sets the same bundled papyrus font in bold and the app's textColor resource in
 * each of its three constructors. Labels therefore match the custom buttons whether they are built
 * in code or from layout XML. The onDraw override adds nothing beyond the superclass.
 */
package com.lorvino.templetreasure.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvino.templetreasure.R;

public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        Typeface font = Typefaces.get(context, "fonts/papyrus.ttf");
        setTypeface(font, Typeface.BOLD);
        setTextColor(getResources().getColor(R.color.textColor));
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface font = Typefaces.get(context, "fonts/papyrus.ttf");
        setTypeface(font, Typeface.BOLD);
        setTextColor(getResources().getColor(R.color.textColor));
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface font = Typefaces.get(context, "fonts/papyrus.ttf");
        setTypeface(font, Typeface.BOLD);
        // Applied last, after the superclass has read the layout attributes, so a textColor given
        // in XML is replaced by this resource color.
        setTextColor(getResources().getColor(R.color.textColor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
