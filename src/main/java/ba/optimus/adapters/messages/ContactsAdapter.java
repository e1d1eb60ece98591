/*
 * Lists contacts from a JSON array, each row showing the contact's name and a picture loaded with
 * Glide. Tapping a row opens a ContactFragment for that contact. getView reuses row views through
 * a ViewHolder kept in the tag and resets the holder's id on every call. Because the click handler
 * reads the tag when clicked, it acts on the contact currently shown.
 */
package ba.optimus.adapters.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ba.optimus.R;
import ba.optimus.fragments.messages.ContactFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class ContactsAdapter extends BaseAdapter {
    private ArrayNode items;
    private Context context;
    private LayoutInflater mInflater;

    public ContactsAdapter(Context context, ArrayNode items){
        this.items = items;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the JSON element.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try{
            ViewHolder holder = null;
            // Only a new view gets a holder and a listener; a recycled view reuses both from its
            // tag.
            if(view == null){
                view = mInflater.inflate(R.layout.listview_messages, viewGroup, false);
                holder = new ViewHolder();
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.img = (ImageView)view.findViewById(R.id.img);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder holder = (ViewHolder)view.getTag();
                        ContactFragment contactFragment = ContactFragment.newInstance();
                        // The fragment is added over app_content and put on the back stack, so
                        // back removes it; the cast needs the context to be an AppCompatActivity.
                        contactFragment.UserID = holder.ID;
                        ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().add(R.id.app_content,contactFragment,"contactFragment").addToBackStack(null).commit();
                    }
                });
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            holder.ID = items.get(i).get("id").asLong();
            String name = items.get(i).get("name").asText();
            holder.lit_text.setText(name);
            // The contact id fills item_id in the query JSON, e.g. id 42 gives "item_id":42, and
            // the other values are fixed. Loading into the same ImageView replaces any earlier
            // Glide request on a recycled row.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(Common.get_glider_url_with_header(optimus.URL_Image+"GET?param={\"id\":0,\"item_id\":"+items.get(i).get("id").asLong()+",\"option_id\":3,\"h\":0,\"w\":0,\"transparent\":true}"));
            requestBuilder.apply(new RequestOptions().fitCenter()).into(holder.img);

        }catch (Exception e){
            optimus.AddError("ContactsAdapter",e.getMessage(),e);
        }

        return view;
    }
}
