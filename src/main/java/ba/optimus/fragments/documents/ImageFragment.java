/*
 * Full-screen dialog that shows an image in a PhotoView, reading the optional "_id", "image" and
 * "url" arguments first. It then picks one source in order: a document's stored bytes, a remote
 * request built from that document's ids, the URL, and finally the raw bytes. Setup exceptions are
 * logged rather than thrown.
 */
package ba.optimus.fragments.documents;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ba.optimus.R;
import ba.optimus.data.DL_Documents;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

public class ImageFragment extends BaseDialogFragment {

    /**
     * Left at 0 when no "_id" is passed, and the document lookup still runs with that value.
     */
    private Long _id = 0L;
    private byte[] image;
    PhotoView mImageView;
    /**
     * An empty default makes a missing URL count as absent in the TextUtils.isEmpty check.
     */
    private String url = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.Theme_Optimus_DialogFragment_FullScreen);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            if(getArguments() != null && getArguments().get("_id") != null)
                _id = getArguments().getLong("_id");

            if(getArguments() != null && getArguments().get("image") != null)
                image = getArguments().getByteArray("image");

            if(getArguments() != null && getArguments().get("url") != null)
                url = getArguments().getString("url");

            mImageView = getView().findViewById(R.id.image_view);

            // Whenever this returns a document, the "url" and "image" arguments are ignored.
            Document d = DL_Documents.GET(_id);

            if(d != null && d.image != null && d.image.length > 0)
                Glide.with(getActivity().getBaseContext()).load(d.image).into(mImageView);
            else if(d != null)
                 data_fetcher.load_from_response(getActivity(), mImageView, optimus.URL_Image + "GET?param={\"id\":" + d.DocumentID + ",\"item_id\":" + d.ItemID + ",\"option_id\":" + d.OptionID + ",\"h\":0,\"w\":0,\"transparent\":true}");
            else if(!TextUtils.isEmpty(url))
                data_fetcher.load_from_response(getActivity(), mImageView, url);
            else if(image !=null)
                Glide.with(getActivity().getBaseContext()).load(image).into(mImageView);

        }
        catch (Exception ee) {
            // A failure here is only logged, so the dialog stays open without an image.
            optimus.AddError("ImageFragment newView", ee.getMessage(), ee);
        }
    }
}
