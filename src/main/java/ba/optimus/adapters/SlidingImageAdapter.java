/*
 * Pages a JSON array of document entries in a ViewPager, one image per page. For each position,
 * instantiateItem inflates a page and builds an image request address from the entry's "id", the
 * adapter's item id and fixed option, height, width and transparency values. It hands that address
 * to data_fetcher for loading and keeps it as the ImageView's tag. Tapping the image opens
 * ImageFragment as a dialog with the address under "url".
 */
package ba.optimus.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import ba.optimus.R;
import ba.optimus.fragments.documents.ImageFragment;
import ba.optimus.helpers.glide.data_fetcher;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

public class SlidingImageAdapter extends PagerAdapter {

    private JsonNode documents;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Sent as "item_id" in every page's image request, so all pages share it.
     */
    private long id;


    public SlidingImageAdapter(Context context, JsonNode documents, long id) {
        this.context = context;
        this.documents = documents;
        this.id = id;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        view.removeView((View) object);
    }

    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        View imageLayout = inflater.inflate(R.layout.wiz_slidingimages_layout, view, false);
        ImageView matImage = imageLayout.findViewById(R.id.IV_Image);
        // The param value is a JSON object; with entry id 7 and item id 3 it reads
        // {"id":7,"item_id":3,"option_id":90,"h":400,"w":0,"transparent":true}.
        data_fetcher.load_from_response(context, matImage, optimus.URL_Image + "GET?param={" + '"' + "id" + '"' + ":" + documents.get(position).get("id").asLong() + "," + '"' + "item_id" +
                '"' + ":" + id + "," + '"' + "option_id" + '"' + ":" + 90 + "," + '"' + "h" + '"' + ":" + 400 + "," + '"' + "w" + '"' + ":" + 0 + "," + '"' + "transparent" + '"' + ":" + true + "}");
        view.addView(imageLayout, 0);
        // The same address is stored on the view so the click handler can pass it on without
        // knowing the position.
        matImage.setTag(optimus.URL_Image + "GET?param={" + '"' + "id" + '"' + ":" + documents.get(position).get("id").asLong() + "," + '"' + "item_id" +
                '"' + ":" + id + "," + '"' + "option_id" + '"' + ":" + 90 + "," + '"' + "h" + '"' + ":" + 400 + "," + '"' + "w" + '"' + ":" + 0 + "," + '"' + "transparent" + '"' + ":" + true + "}");
        matImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("url", view.getTag().toString());
                ImageFragment imageFrag = new ImageFragment();
                imageFrag.setArguments(bundle);
                // The cast requires the adapter's Context to be an AppCompatActivity; any other
                // Context throws ClassCastException on tap.
                imageFrag.show(((AppCompatActivity) context).getSupportFragmentManager(), "imageFragment");
            }
        });
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's root view as its key, so equality of view and key
        // identifies the page.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        // Returning null keeps no adapter state across pager save and restore.
        return null;
    }
}
