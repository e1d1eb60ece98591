/*
 * Loads an image from a URL into an ImageView with Glide, caching both source and decoded data on
 * disk and scaling the image with fitCenter. A loading placeholder shows until the image arrives,
 * and an error drawable replaces it if loading fails. Errors thrown while the request is built,
 * such as a view that is not an ImageView, are logged and swallowed.
 */
package ba.optimus.helpers.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import ba.optimus.R;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class data_fetcher {
    public static void load_from_response(Context cntx, View view, String url)
    {
        try {

            Glide.with(cntx)
                    .load(Common.get_glider_url_with_header(url))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().placeholder(R.drawable.image_loading_placeholder).error(R.drawable.image_load_error))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide go on with its usual handling and put the
                            // error drawable on the view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide set the loaded drawable on the view
                            // itself.
                            return false;
                        }
                    })
                    .into((ImageView) view);
        }catch (Exception ex)
        {
            optimus.AddError("load_from_response", ex.getMessage(), ex);
        }
    }
}
