/*
 * Custom view that fills a four-point polygon in a red-orange color, from the top-left corner to
 * the bottom-right corner, up to the middle of the right edge, across to the middle of the top
 * edge, and closed back to the start. setColor swaps both paint colors and redraws, and onDraw
 * paints only the shape.
 */
package com.ixnera.idai.pa.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class HotView extends View {

    private Paint mPaint;
    /**
     * Paint for a "Hot" label, centered horizontally on its x coordinate, with a text size of 30
     * pixels.
     */
    private Paint mPaintT;
    private Path mPath;

    public HotView(Context context) {
        super(context);
        init();
    }

    public HotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.parseColor("#EE513F"));
        mPaint.setStyle(Paint.Style.FILL);

        mPaintT = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintT.setColor(Color.GREEN);
        mPaintT.setStrokeWidth(1);
        mPaintT.setTextAlign(Paint.Align.CENTER);
        mPaintT.setTextSize(30);
        mPaintT.setStyle(Paint.Style.FILL);
    }

    /**
     * Both arguments are packed ARGB ints, and invalidate schedules onDraw so the new fill shows.
     */
    public void setColor(int color, int textColor) {
        mPaint.setColor(color);
        mPaintT.setColor(textColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLine(canvas);
    }

    private void drawText(Canvas canvas) {
        canvas.rotate(45f);
        String text = "Hot";
        canvas.drawText(text,getWidth() / 2 + 24, 0, mPaintT);
    }

    private void drawLine(Canvas canvas) {
        // A new Path is built on each draw from the current size, so the shape follows resizes; a
        // 100x100 view gives the points (0,0), (100,100), (100,50) and (50,0), with the halves
        // using integer division.
        mPath = new Path();
        mPath.moveTo(0, 0);
        mPath.lineTo(getWidth(), getHeight());
        mPath.lineTo(getWidth(), getHeight() / 2);
        mPath.lineTo(getWidth() / 2, 0);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }

}
