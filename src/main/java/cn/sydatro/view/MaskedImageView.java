/*
 * Abstract ImageView that clips its image to a bitmap mask supplied by a subclass. onDraw opens an
 * offscreen layer, draws the drawable stretched to the view size, then draws the mask on top with
 * DST_IN, which keeps the image only where the mask has alpha, and restores the layer to composite
 * the result. The paint and the mask are made on the first draw and reused; the mask is rebuilt
 * only when missing or recycled.
 */
package cn.sydatro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class MaskedImageView extends ImageView {
    private static final Xfermode maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    public MaskedImageView(Context context) {
        super(context);
    }

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract Bitmap createMask();

    private Paint paint;
    private Bitmap maskBitmap;

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int saveCount = canvas.getSaveCount();
            try {
                if (paint == null) {
                    paint = new Paint();
                    // Bitmap filtering is off for the mask draw.
                    paint.setFilterBitmap(false);
                    paint.setXfermode(maskXfermode);
                }

                // The separate layer keeps DST_IN from touching what is already drawn on the
                // canvas behind the view.
                int layer = canvas.saveLayer(0, 0, getWidth(),
                        getHeight(), null, Canvas.MATRIX_SAVE_FLAG |
                                Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                // Bounds are reset to the view size on every draw, so the image always fills the
                // view.
                drawable.setBounds(0, 0, getWidth(), getHeight());
                drawable.draw(canvas);

                if (maskBitmap == null || maskBitmap.isRecycled()) {
                    maskBitmap = createMask(); // createMask方法由子类实现。
                }
                // The mask is drawn at its own size from the top-left corner, so it should match
                // the view size.
                canvas.drawBitmap(maskBitmap, 0, 0, paint);

                canvas.restoreToCount(layer);
            } catch (Exception e) {
                // On any failure the canvas returns to its state on entry, closing the layer, and
                // that frame draws nothing.
                canvas.restoreToCount(saveCount);
                System.out.println("localStringBuilder==Attempting to draw with recycled bitmap. View ID = ");
            }
        }
    }

}
