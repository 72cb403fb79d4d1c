/*
 * Shows a round user picture. setUrl fetches it through App.imageLoader into this view, and
 * createMask supplies an oval bitmap to the MaskedImageView base.
 */
package cn.sydatro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import cn.sydatro.App;
import cn.sydatro.R;

import com.android.volley.toolbox.ImageLoader;

/**
 * A round picture (a user photo) loaded from a URL.
 */
public class CircularImage extends MaskedImageView {

    private ImageLoader.ImageContainer imageContainer;

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the picture through the app's image loader; the default head picture shows while it
     * loads, when it fails and when there is no URL.
     */
    public void setUrl(String url) {
        // A recycled list row may still be loading its previous picture.
        if (imageContainer != null) {
            // Cancelling first keeps a late reply for the old URL from replacing the new picture.
            imageContainer.cancelRequest();
            imageContainer = null;
        }
        if (TextUtils.isEmpty(url)) {
            setImageResource(R.drawable.default_headicon);
            return;
        }
        // The container is kept so the next setUrl can cancel it. The same default picture serves
        // as both the placeholder and the error picture.
        imageContainer = App.imageLoader.get(url, ImageLoader.getImageListener(this,
                R.drawable.default_headicon, R.drawable.default_headicon));
    }

    @Override
    public Bitmap createMask() {
        // Sizes are raised to 1 because Bitmap.createBitmap rejects a zero width or height, as
        // happens before the first layout. The mask is then a 1 by 1 oval.
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        return mask;
    }
}
