/*
 * Lists message groups from a JSON array, each row showing the group name and an avatar with its
 * first letter. Tapping a row opens a GroupFragment for that group. Rows are reused through a
 * ViewHolder kept in the view's tag, and the holder's id is reset on every getView call so the
 * click handler opens the group currently shown.
 */
package ba.optimus.adapters.messages;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ba.optimus.R;
import ba.optimus.fragments.messages.GroupFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;

public class GroupsAdapter extends BaseAdapter{
    private ArrayNode items;
    private Context context;
    private LayoutInflater mInflater;

    public GroupsAdapter(Context context, ArrayNode items){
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
        // Returns the position, not the JSON element.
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
                view = mInflater.inflate(R.layout.listview_messages_groups, viewGroup, false);
                holder = new ViewHolder();
                holder.lit_text = (TextView) view.findViewById(R.id.lit_text);
                holder.lit_avatar = (TextView) view.findViewById(R.id.first_letter);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder holder = (ViewHolder)view.getTag();
                        GroupFragment groupFragment = GroupFragment.newInstance();
                        // The group id comes from the holder at click time. The fragment goes over
                        // app_content and onto the back stack, and the context must be an
                        // AppCompatActivity.
                        groupFragment.GroupID = holder.ID;
                        ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().add(R.id.app_content,groupFragment,"groupFragment").addToBackStack(null).commit();
                    }
                });
                view.setTag(holder);
            }else{
                holder = (ViewHolder) view.getTag();
            }

            holder.ID = items.get(i).get("id").asLong();
            String name = items.get(i).get("name").asText();
            holder.lit_text.setText(name);
            // Example: "sales team" gives "S"; an empty name clears the avatar, so a recycled row
            // drops its old letter.
            if(!TextUtils.isEmpty(name)){
                holder.lit_avatar.setText(name.substring(0,1).toUpperCase());
            }else{
                holder.lit_avatar.setText("");
            }

        }catch (Exception e){
            optimus.AddError("GroupsAdapter",e.getMessage(),e);
            // On failure, returns the view if there is one and a blank View otherwise, so this
            // path never returns null.
            return view != null ? view : new View(context);
        }

        return view;
    }
}
