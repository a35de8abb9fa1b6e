package com.bravetec.fruitlinks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * The marker that follows the finger while a path is drawn: a filled circle in the flow's color.
 */
public class MarkerView extends View {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float radius;

    public MarkerView(Context context, int width, int height) {
        super(context);
        // Starts as a circle that fills the smaller side: an 80 by 60 view gives radius 30.
        radius = Math.min(width, height) / 2.0f;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        // Drawn at the view's centre; a radius larger than half the smaller side is clipped at the
        // edges.
        canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, paint);
    }
}
