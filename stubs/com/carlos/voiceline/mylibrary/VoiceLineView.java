package com.carlos.voiceline.mylibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the voice line view of an outside library that no registry serves: a horizontal
 * line whose height follows the last volume set, with only the member the app calls.
 */
public class VoiceLineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int volume;

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF2F80ED);
        paint.setStrokeWidth(4);
    }

    public void setVolume(int volume) {
        this.volume = volume;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        float amplitude = Math.min(middle, middle * volume / 100f);
        for (int x = 0; x < getWidth(); x += 8) {
            float y = (x / 8 % 2 == 0 ? -amplitude : amplitude);
            canvas.drawLine(x, middle, x, middle + y, paint);
        }
    }
}
