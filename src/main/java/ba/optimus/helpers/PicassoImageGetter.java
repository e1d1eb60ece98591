/*
 * Supplies images for Html.fromHtml text by loading each source URL with Picasso. getDrawable
 * returns an empty placeholder at once. When the bitmap arrives, the Target puts it inside the
 * placeholder, sets the bounds and re-sets the TextView's text, so the text is laid out again
 * around the image. Each bitmap is first scaled to the text view's width by the Transformation.
 */
package ba.optimus.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import ba.optimus.R;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

public class PicassoImageGetter implements Html.ImageGetter {
    /**
     * Both come from the two-argument constructor: getDrawable reads _context, and the transform
     * reads the width of textView.
     */
    private TextView textView = null;
    private Context _context = null;

    public PicassoImageGetter() {
    }

    public PicassoImageGetter(TextView target, Context context) {
        this.textView = target;
        this._context = context;
    }

    @Override
    public Drawable getDrawable(String source) {

        // Starts with no inner drawable, so it draws nothing until the bitmap arrives.
        BitmapDrawablePlaceHolder result = new BitmapDrawablePlaceHolder(_context.getResources(), null);

        try{
            // With a Target, Picasso hands the placeholder resource to onPrepareLoad, which does
            // nothing with it here.
            Picasso.get()
                    .load(source)
                    .placeholder(R.drawable.placeholder)
                    .transform(new Transformation() {
                        @Override
                        public Bitmap transform(Bitmap source) {
                            // Scales to the text view width minus 100 px and keeps the aspect
                            // ratio. Example: width 1080 gives 980, and an 800x600 image becomes
                            // 980x735. createScaledBitmap rejects a width of zero or less, so a
                            // view 100 px wide or narrower keeps the source unscaled.
                            int target_width = textView.getWidth() - 100;
                            if (target_width <= 0)
                                return source;
                            double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                            int target_height = (int) (target_width * aspectRatio);
                            Bitmap result_bmp = Bitmap.createScaledBitmap(source, target_width, target_height, false);
                            // Picasso requires a transformation to recycle the source when it
                            // returns a different bitmap.
                            if (result_bmp != source)
                                source.recycle();
                            return result_bmp;
                        }

                        @Override
                        public String key() {
                            return "transformation" + " desiredWidth";
                        }
                    }).into(result.keep(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {

                            Drawable d = new BitmapDrawable(_context.getResources(), bmp);
                            d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());

                            result.setDrawable(d);
                            // The outer bounds decide the space the image span takes in the text,
                            // and here they match the bitmap size.
                            result.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
                            if (textView != null) {
                                // Setting the same text again makes the TextView measure its spans
                                // anew, so the new bounds take effect.
                                textView.setText(textView.getText());
                            }
                        }

                        // On failure the placeholder stays empty, with zero bounds.
                        @Override
                        public void onBitmapFailed(Exception e, Drawable d) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable d) {
                        }
                    }));

        }catch (Exception ex){ex.printStackTrace();}
        return result;
    }


    /**
     * Stands in for the image in the text and draws whatever drawable has been set into it.
     */
    private static class BitmapDrawablePlaceHolder extends BitmapDrawable {

        protected Drawable drawable;

        private Target target;

        /**
         * The arguments are not passed on; the base is built with its no-argument constructor.
         */
        public BitmapDrawablePlaceHolder(Resources resources, Bitmap bitmap) {
        }

        /**
         * Stores the Target in the placeholder, because Picasso holds Targets only weakly; without
         * this the Target could be collected before the load ends.
         */
        private Target keep(Target target) {
            this.target = target;
            return target;
        }

        @Override
        public void draw(final Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }
    }
}
