/*
 * Renders HTML into a TextView with pictures that load asynchronously: the constructor parses the
 * HTML with this object as the image getter and sets the text with trailing breaks removed. Each
 * img becomes a level-list placeholder that starts as a one-pixel transparent drawable. When the
 * loader returns the bitmap, showPicture adds it as level 1, sizes it and sets the text again so
 * the layout picks up the new bounds.
 */
package cn.sydatro.pic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import cn.sydatro.App;

/**
 * Shows question HTML (text with &lt;img&gt; pictures) in a TextView. The text shows at once; each
 * picture is loaded through the app's image loader and put in its place when it arrives, scaled to
 * the screen density and no wider than the text can be. An option's text sits beside its letter
 * tab, so its pictures get less width.
 */
public class PicTextRenderer implements Html.ImageGetter {

    /** Room taken beside the text: the page margins, and for an option also the letter tab. */
    private static final int TEXT_MARGIN_DP = 30;
    private static final int OPTION_MARGIN_DP = 100;

    private final Context context;
    private final TextView textView;
    private final boolean isOption;

    public PicTextRenderer(Context context, TextView textView, String html, boolean isOption) {
        this.context = context;
        this.textView = textView;
        this.isOption = isOption;
        // A null html renders as empty text; getDrawable runs during parsing, once per img, before
        // setText.
        textView.setText(trimEnd(Html.fromHtml(html == null ? "" : html, this, null)));
    }

    @Override
    public Drawable getDrawable(String source) {
        final LevelListDrawable drawable = new LevelListDrawable();
        // Level 0 draws nothing at 1 by 1 pixel, so the text can lay out before the picture
        // arrives; an empty source or a missing image loader keeps it that way for good.
        drawable.addLevel(0, 0, new ColorDrawable(Color.TRANSPARENT));
        drawable.setBounds(0, 0, 1, 1);
        if (TextUtils.isEmpty(source) || App.imageLoader == null) {
            return drawable;
        }
        // Volley's ImageLoader may call back at once with a null bitmap when the image is not
        // cached, then again when loading ends; only a real bitmap is shown.
        App.imageLoader.get(source, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    showPicture(drawable, bitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load leaves the transparent placeholder in place.
                error.printStackTrace();
            }
        });
        return drawable;
    }

    private void showPicture(LevelListDrawable drawable, Bitmap bitmap) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Bitmap pixels are scaled by density, e.g. 200 by 100 at density 2 becomes 400 by 200.
        float width = bitmap.getWidth() * metrics.density;
        float height = bitmap.getHeight() * metrics.density;
        int maxWidth = textView.getWidth();
        // Before the view is measured its width is 0, so the screen width minus the margins is
        // used instead: at 1080 pixels and density 3, an option allows 1080 − 300 = 780.
        if (maxWidth <= 0) {
            maxWidth = metrics.widthPixels - (int) ((isOption ? OPTION_MARGIN_DP : TEXT_MARGIN_DP) * metrics.density);
        }
        if (maxWidth > 0 && width > maxWidth) {
            // An over-wide picture keeps its aspect ratio: 400 by 200 with a 300 limit becomes 300
            // by 150.
            height = height * maxWidth / width;
            width = maxWidth;
        }
        drawable.addLevel(1, 1, new BitmapDrawable(context.getResources(), bitmap));
        // At least 1 by 1, so a tiny or zero-size bitmap still has bounds.
        drawable.setBounds(0, 0, Math.max(1, (int) width), Math.max(1, (int) height));
        drawable.setLevel(1);
        // Setting the text again lays it out around the picture's new size.
        textView.setText(textView.getText());
    }

    /** Html.fromHtml ends paragraphs with line breaks; they would leave empty lines below. */
    private static CharSequence trimEnd(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int end = builder.length();
        // Only trailing newlines and spaces are cut; spans on the kept text stay.
        while (end > 0 && (builder.charAt(end - 1) == '\n' || builder.charAt(end - 1) == ' ')) {
            end--;
        }
        builder.delete(end, builder.length());
        return builder;
    }
}
