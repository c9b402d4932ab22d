// Stand-in for the hedgehog RatingBar library (not served here): five plain round stars, filled to the nearest half.
package com.hedgehog.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Paints five grey or amber circles, half-filled by clipping, and reads none of its own XML
 * attributes, whereas the library draws configurable star images.
 */
public class RatingBar extends View {
    private static final int STARS = 5;
    private static final int FULL = Color.rgb(0xFF, 0xC1, 0x07);
    private static final int EMPTY = Color.rgb(0xDD, 0xDD, 0xDD);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float star;

    public RatingBar(Context context) {
        super(context);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the rating, kept within 0..5 and rounded to the nearest half star. */
    public void setStar(float star) {
        this.star = Math.max(0f, Math.min(STARS, Math.round(star * 2) / 2f));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(Math.round(20 * getResources().getDisplayMetrics().density), heightMeasureSpec);
        setMeasuredDimension(resolveSize(height * STARS, widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(getHeight(), getWidth() / (float) STARS);
        float radius = cell * 0.4f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < STARS; i++) {
            float cx = cell * i + cell / 2f;
            paint.setColor(star >= i + 1 ? FULL : EMPTY);
            canvas.drawCircle(cx, cy, radius, paint);
            if (star > i && star < i + 1) {
                canvas.save();
                canvas.clipRect(cx - radius, cy - radius, cx, cy + radius);
                paint.setColor(FULL);
                canvas.drawCircle(cx, cy, radius, paint);
                canvas.restore();
            }
        }
    }
}
