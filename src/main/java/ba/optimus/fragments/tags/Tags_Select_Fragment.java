/*
 * Shows the tags stored for option_id as a row of chips in a frameless dialog and lets the user
 * toggle which ones are selected. Callers set option_id, and optionally data (a JSON array of
 * objects carrying a tag_id), before the view is created. onViewCreated loads the tags from the
 * local data layer, marks those whose id appears in data as selected, and hands tags_list to the
 * TagView. Each chip's isDeletable flag serves as its selected state, and get_tags later reads
 * that flag from tags_list to build the result.
 */
package ba.optimus.fragments.tags;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ba.optimus.R;
import ba.optimus.data.DL_Additional;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

public class Tags_Select_Fragment extends BaseDialogFragment {

    TagView tagGroup;
    /**
     * Holds the Tag objects in the same order they were handed to tagGroup, so a click position
     * indexes straight into this list.
     */
    List<Tag> tags_list = new ArrayList<Tag>();
    /**
     * Previously chosen tags. Entries without a tag_id are skipped, and null means nothing starts
     * selected.
     */
    public JsonNode data = null;
    /**
     * Read only once, in onViewCreated, so it must be set before the dialog's view is created.
     */
    public long option_id = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tags_select, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try{
            tagGroup = (TagView) getView().findViewById(R.id.tag_group);
            Cursor tags = DL_Additional.GET_Tags(option_id);
            // Removes any chips left in the TagView before the loaded ones are added.
            tagGroup.removeAllViews();

            // The tag container is hidden first and made visible only when the cursor has at least
            // one row, so an empty result leaves it hidden.
            view.findViewById(R.id.ll_tags).setVisibility(View.GONE);
            if (tags.getCount() > 0) {
                view.findViewById(R.id.ll_tags).setVisibility(View.VISIBLE);
                while (tags.moveToNext()) {
                    Tag tag = new Tag(tags.getString(tags.getColumnIndex("name")));
                    tag.id = tags.getInt(tags.getColumnIndex("tag_id"));
                    // isDeletable is used as the selected flag; false together with the light gray
                    // color means unselected.
                    tag.isDeletable = false;
                    tag.layoutColor = getResources().getColor(R.color.colorGrayLight);

                    // tags already present in data start out selected
                    if (this.data != null) {
                        // Each tag triggers a linear scan over data that stops at the first
                        // matching tag_id. For example, with data [{tag_id:3}], the tag with id 3
                        // starts selected and accent-colored while every other tag stays gray.
                        for (JsonNode ar_tag : this.data) {
                            if (ar_tag.has("tag_id"))
                            {
                                if (ar_tag.get("tag_id").asInt() == tag.id) {
                                    tag.isDeletable = true;
                                    tag.layoutColor = getResources().getColor(R.color.colorAccent);
                                    break;
                                }
                            }
                        }
                    }
                    tags_list.add(tag);
                }
            }

            // The cursor is closed once every row has been copied into a Tag; nothing below reads
            // it again.
            tags.close();

            tagGroup.addTags(tags_list);

            tagGroup.setOnTagClickListener(new TagView.OnTagClickListener() {
                @Override
                public void onTagClick(Tag tag, int position) {
                    // Flips the selection of the clicked chip in tags_list and picks the accent or
                    // gray color to match. The whole TagView is then rebuilt from tags_list so the
                    // new color shows.
                    tags_list.get(position).isDeletable = !tag.isDeletable;
                    tags_list.get(position).layoutColor = tag.isDeletable ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.colorGrayLight);
                    tagGroup.removeAllViews();
                    tagGroup.addTags(tags_list);
                    tagGroup.setFocusable(true);
                    tagGroup.setFocusableInTouchMode(true);
                    tagGroup.requestFocus();
                }
            });

        } catch (Exception ex) {
            optimus.AddError("Tags_Select_Fragment onViewCreated", ex.getMessage(), ex);
        }

    }

    /**
     * Builds a new JSON array holding one {tag_id, tag_name} object for each selected tag, in
     * tags_list order. If nothing is selected, or the view was never created and tags_list is
     * empty, the returned array is empty.
     */
    public JsonNode get_tags()
    {
        ArrayNode ar_result = JsonNodeFactory.instance.arrayNode();

        ObjectNode item;
        try{
            for (Tag tag: this.tags_list)
            {
                if (tag.isDeletable)
                {
                    item = JsonNodeFactory.instance.objectNode();
                    item.put("tag_id", tag.id);
                    item.put("tag_name", tag.text);
                    ar_result.add(item);
                }
            }
        }catch (NumberFormatException fEx) {
            optimus.AddError("Tags_Select_Fragment get_tags", fEx.getMessage(), fEx);
        }

        return ar_result;

    }


}
