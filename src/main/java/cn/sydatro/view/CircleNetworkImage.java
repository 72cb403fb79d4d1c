/*
 * Clips NetworkImageView's drawing to the largest circle centred in the view, rebuilding one
 * reused Path on every draw.
 */
package cn.sydatro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image (loaded through the app's Volley image loader) drawn as a circle.
 */
public class CircleNetworkImage extends NetworkImageView {

	private final Path clip = new Path();

	public CircleNetworkImage(Context context) {
		super(context);
	}

	public CircleNetworkImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleNetworkImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 200 by 100 view gets radius 50 centred at (100, 50). save and restore drop the clip
		// once the image is drawn.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
