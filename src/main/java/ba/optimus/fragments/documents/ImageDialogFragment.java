/*
 * Shows one image full screen in a dialog, with pinch-zoom from PhotoViewAttacher. The source
 * comes from the fragment arguments, checked in a fixed order: a document id, then raw image
 * bytes, then a URL. For an id, the document is looked up and its stored bytes are loaded through
 * Glide. If it has no bytes, a remote image request built from its ids goes to
 * data_fetcher.load_from_response. Any exception during setup is logged through optimus.AddError,
 * not thrown, so the dialog still opens, possibly empty.
 */
package ba.optimus.fragments.documents;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

public class ImageDialogFragment extends BaseDialogFragment {

    /**
     * Bytes from the "data" argument, kept on the fragment after they are decoded into a bitmap.
     */
    private byte[] data;
    ImageView mImageView;
    /**
     * Null until an image has been placed in the view, which is why the Glide callbacks check it
     * before deciding between update and creation.
     */
    PhotoViewAttacher mAttacher;
    /**
     * Stays 0 unless an "_id" argument is present.
     */
    private Long _id = 0L;

    public static ImageDialogFragment newInstance() {
        return new ImageDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container,false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen theme has to be set in onCreate, before the dialog is built, or it is
        // not applied.
        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{
            mImageView = getView().findViewById(R.id.image_view);

            // get is used to test presence because getLong returns 0 for a missing key. An id wins
            // over "data" and "url" even when several are passed.
            if(getArguments() != null && getArguments().get("_id") != null)
            {
                //Ako je poslan _id, nadji dokument i ucitaj njegovu sliku
                _id =  getArguments().getLong("_id");

                Document d = DL_Documents.GET(_id);
                // Stored, non-empty bytes go to Glide. A document without them falls back to the
                // remote request, and a missing document leaves the view empty.
                if(d != null && d.image != null && d.image.length > 0)
                    Glide.with(getActivity().getBaseContext()).load(d.image).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure in its usual way.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // An existing attacher is told to recalculate for the new drawable.
                            // Otherwise one is created now that the view has content to measure.
                            if(mAttacher !=null)
                            {
                                mAttacher.update();
                            }
                            else
                                mAttacher = new PhotoViewAttacher(mImageView);
                            // False means Glide still sets the drawable into the ImageView itself.
                            return false;
                        }
                    }).into(mImageView);
                else if(d != null)
                    data_fetcher.load_from_response(getActivity(), mImageView, optimus.URL_Image +
                            "GET?param={\"id\":" + d.DocumentID + ",\"item_id\":" +
                            d.ItemID + ",\"option_id\":" + d.OptionID +
                            ",\"h\":0,\"w\":0,\"transparent\":true}");
            }
            else if(getArguments() != null && getArguments().get("data") != null && getArguments().getByteArray("data").length > 0) {
                //Ako je predat image podatak ucitaj njega
                data = getArguments().getByteArray("data");
                // decodeByteArray returns null for bytes that are not a decodable image, and the
                // view is then left blank.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                mImageView.setImageBitmap(bitmap);

                // The attacher is created only after the bitmap is set, so it sizes itself to the
                // image.
                mAttacher = new PhotoViewAttacher(mImageView);
            }
            else if(getArguments() != null && getArguments().get("url") != null) {
                //Go try to load the image using url
                Glide.with(getActivity().getBaseContext()).load(getArguments().getString("url")).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if(mAttacher !=null)
                        {
                            mAttacher.update();
                        }
                        else
                            mAttacher = new PhotoViewAttacher(mImageView);
                        return false;
                    }
                }).into(mImageView);
            }
        }
        catch (Exception ee) {
            optimus.AddError("ImageFragment newView", ee.getMessage(), ee);
        }
    }

}
