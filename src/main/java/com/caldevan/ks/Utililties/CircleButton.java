/*
 * Paints a circle in the primary colour behind the image on every draw, its opacity following the
 * enabled state.
 */
package com.caldevan.ks.Utililties;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.caldevan.R;

/**
 * A round button: a filled circle in the app colour under its image, paler while disabled.
 */
public class CircleButton extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Alpha 120 of 255 is about 47 percent opacity while disabled.
        paint.setAlpha(isEnabled() ? 255 : 120);
        // The radius is half the shorter side, so a 100 by 60 view gets a circle of radius 30
        // centred at 50, 30.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        // The image is drawn after the circle, so it sits on top.
        super.onDraw(canvas);
    }
}
