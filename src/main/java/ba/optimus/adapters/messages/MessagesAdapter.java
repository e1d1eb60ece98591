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
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.messages.ContactFragment;
import ba.optimus.fragments.messages.GroupFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversation list built from JSON messages with sender, receiver, group, unread count and a
 * "dos" timestamp. Each row opens either a contact or a group.
 */
public class MessagesAdapter extends BaseAdapter {

    private ArrayNode items;
    private Context context;
    private LayoutInflater li;
    private SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    private SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
    private Fragment fragment;

    public MessagesAdapter(Context context, ArrayNode items,Fragment frag){
        this.items = items;
        this.context = context;
        this.fragment = frag;
        li = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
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
            if(view == null){
                view = li.inflate(R.layout.listview_items, viewGroup, false);
                holder = new ViewHolder();
                holder.lit_header = (TextView)view.findViewById(R.id.lit_header);
                holder.lit_avatar = (TextView)view.findViewById(R.id.first_letter);
                holder.lit_sub_text = (TextView)view.findViewById(R.id.lit_sub_text);
                holder.lit_sub_total = (TextView)view.findViewById(R.id.lit_sub_total);
                holder.lit_sup_text = (TextView)view.findViewById(R.id.lit_sup_text);
                holder.lit_sup_total = (TextView)view.findViewById(R.id.lit_sup_total);
                holder.lit_text = (TextView)view.findViewById(R.id.lit_text);
                holder.lit_total = (TextView)view.findViewById(R.id.lit_total);
                view.findViewById(R.id.lit_extra_text);
                holder.lit_lastorder = (TextView)view.findViewById(R.id.lit_lastorder);
                holder.lit_productquantity = (TextView)view.findViewById(R.id.lit_productquantity);
                holder.img = (ImageView) view.findViewById(R.id.img);
                holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            ViewHolder holder = (ViewHolder)view.getTag();
                            // SecondID is the row kind set in getView: 1 opens a contact, 2 opens
                            // a group.
                            if(holder.SecondID == 1){//contact
                                ContactFragment contactFragment = ContactFragment.newInstance();
                                contactFragment.UserID = holder.ID;
                                ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().add(R.id.app_content,contactFragment,"contactFragment").addToBackStack(null).commit();
                            }
                            if(holder.SecondID == 2) {//group
                                GroupFragment groupFragment = GroupFragment.newInstance();
                                groupFragment.GroupID = holder.ID;
                                ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().add(R.id.app_content,groupFragment,"groupFragment").addToBackStack(null).commit();
                            }
                        }catch (Exception e){
                        }
                    }
                });
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            holder.lit_sub_text.setText(items.get(i).get("message").asText());
            // "dos" is passed to Date as milliseconds. Time is shown with seconds and the date is
            // shown below.
            holder.lit_sup_total.setText(tf.format(new Date(items.get(i).get("dos").asLong())));
            holder.lit_sup_text.setText(df.format(new Date(items.get(i).get("dos").asLong())));
            // Resets for recycled views: each branch turns back on only the avatar or image it
            // uses. The count is blank unless above zero.
            holder.lit_avatar.setVisibility(View.GONE);
            holder.img.setVisibility(View.GONE);
            holder.lit_total.setText("");

            // Finds the other participant: the sender if not the current user, otherwise the
            // receiver when non-zero. For example, with current user 7, sender 7 and receiver 12
            // give 12, and sender 12 with receiver 7 also gives 12.
            Long second_user =(long)0;
            if(items.get(i).get("sender_id").asLong() != optimus.getUser_2().id){
                second_user = items.get(i).get("sender_id").asLong();
            }
            if(items.get(i).get("receiver_id").asLong() != optimus.getUser_2().id && items.get(i).get("receiver_id").asLong()!= 0){
                second_user = items.get(i).get("receiver_id").asLong();
            }

            // A row is a direct chat only when a peer was found and group_id is 0. Everything else
            // takes the group branch.
            if(second_user > 0 && items.get(i).get("group_id").asLong() == 0) {

                holder.ID = second_user;
                holder.img.setVisibility(View.VISIBLE);
                holder.SecondID = (long) 1;//contact
                if (items.get(i).get("count").asLong() > 0){
                    holder.lit_total.setText(items.get(i).get("count").asText());
                }

                Long finalSecond_user = second_user;
                // Name and picture come from the shared user list, and the first matching id wins.
                holder.lit_text.setText("");
                Glide.with(context).clear(holder.img);
                for(JsonNode node : optimus.getUser_2().data.get("shared").get("OPTIMUS-USERS")){

                    if(node.get("id").asLong() == finalSecond_user){

                        holder.lit_text.setText(node.get("name").asText().toUpperCase());
                        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(Common.get_glider_url_with_header(optimus.URL_Image+"GET?param={\"id\":0,\"item_id\":"+second_user+",\"option_id\":3,\"h\":0,\"w\":0,\"transparent\":true}"));
                        RequestOptions requestOptions = new RequestOptions();
                        requestBuilder.apply(requestOptions.circleCropTransform()).into(holder.img);

                        break;
                    }

                }


            }else{
                // The group branch also covers rows where no peer was found.
                holder.ID = items.get(i).get("group_id").asLong();
                holder.lit_avatar.setVisibility(View.VISIBLE);
                holder.lit_avatar.setBackgroundResource(R.drawable.fill_light_blue);

                holder.SecondID = (long) 2;//group

                for(JsonNode node : optimus.getUser_2().data.get("shared").get("groups")){
                    if(node.get("id").asLong() == items.get(i).get("group_id").asLong()) {
                        holder.lit_text.setText(node.get("name").asText().toUpperCase());
                        holder.lit_avatar.setText(node.get("name").asText().substring(0,1).toUpperCase());
                        break;
                    }
                }

                // group_id 0 here means neither a peer nor a group, so the row is labelled with
                // the account name.
                if(items.get(i).get("group_id").asLong() == 0){
                    holder.lit_text.setText(optimus.getUser_2().account_name.toUpperCase());
                    holder.lit_avatar.setText(optimus.getUser_2().account_name.substring(0,1).toUpperCase());
                }
            }

        }catch (NumberFormatException e){
            // Only NumberFormatException is caught. Other exceptions from this method reach the
            // caller.
            optimus.AddError("MessagesAdapter",e.getMessage(),e);
            return null;
        }

        return view;
    }
}
