/*
 * Shrinks the subtitle text until its laid-out height fits inside the view less its padding, and
 * never draws it above the size last set. setTextSize stores that size, in pixels, as the ceiling.
 * Every new size, new text or new box size reruns fitText, which always starts back at the ceiling
 * and steps down one pixel at a time. Text set before the view has a size is fitted once
 * onSizeChanged brings one.
 */
package com.evvito.videoplayer;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The subtitle box: the size set is the largest its text is drawn at. A text too tall for the box
 * at that size is drawn at the largest smaller size at which it fits.
 */
public class AutoResizeTextView extends TextView
{
    private float m_fMaxTextSize;

    public AutoResizeTextView(Context _context)
    {
        super(_context);
        m_fMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int _nUnit, float _fSize)
    {
        super.setTextSize(_nUnit, _fSize);
        // getTextSize reports pixels whatever unit was passed, so the ceiling is always kept in
        // pixels.
        m_fMaxTextSize = getTextSize();
        fitText(getText(), getWidth(), getHeight());
    }

    @Override
    protected void onTextChanged(CharSequence _text, int _nStart, int _nLengthBefore, int _nLengthAfter)
    {
        super.onTextChanged(_text, _nStart, _nLengthBefore, _nLengthAfter);
        fitText(_text, getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int _nWidth, int _nHeight, int _nOldWidth, int _nOldHeight)
    {
        super.onSizeChanged(_nWidth, _nHeight, _nOldWidth, _nOldHeight);
        fitText(getText(), _nWidth, _nHeight);
    }

    // Until the box has a size, nothing is shrunk.
    private void fitText(CharSequence _text, int _nWidth, int _nHeight)
    {
        int width = _nWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = _nHeight - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0)
            return;

        float size = m_fMaxTextSize;
        TextPaint paint = new TextPaint(getPaint());
        while (size > 1) {
            paint.setTextSize(size);
            StaticLayout layout = StaticLayout.Builder.obtain(_text, 0, _text.length(), paint, width)
                    .setIncludePad(getIncludeFontPadding())
                    .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                    .build();
            if (layout.getHeight() <= height)
                break;
            size -= 1;
        }
        // The size is applied through super so m_fMaxTextSize keeps the ceiling; calling the
        // override here would overwrite it with the fitted size.
        if (size != getTextSize())
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
