package com.peltenia.dermander;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView that draws a white border around its picture, wherever the scale type places it.
 */
public class ImageViewBordered extends ImageView {

    private final Paint mPaintBorder = new Paint();
    private final RectF mRectBorder = new RectF();

    public ImageViewBordered(Context context) {
        super(context);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setColor(Color.WHITE);
        mPaintBorder.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        // The picture's bounds as drawn: through the image matrix, inside the padding
        mRectBorder.set(drawable.getBounds());
        getImageMatrix().mapRect(mRectBorder);
        mRectBorder.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(mRectBorder, mPaintBorder);
    }
}
