// Stand-in for FloatingHintEditText (thebnich, not served): an EditText that keeps showing its hint
// in small type above the text once text has been entered.
package com.thebnich.floatinghintedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class FloatingHintEditText extends EditText {
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FloatingHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        hintPaint.setTextSize(getTextSize() * 0.7f);
        setPadding(getPaddingLeft(), getPaddingTop() + (int) hintPaint.getTextSize(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence hint = getHint();
        if (hint == null || length() == 0) return;
        hintPaint.setColor(getCurrentHintTextColor());
        canvas.drawText(hint.toString(), getScrollX() + getCompoundPaddingLeft(), getScrollY() + getPaddingTop() - hintPaint.descent(), hintPaint);
    }
}
