/*
 * Shows a dialog of checkable map-resource rows for hosts, users and objects. When its start
 * button is pressed, it opens an OsmMapFragment with the chosen filter codes. onViewCreated builds
 * every row from one shared item layout. The hosts and users rows appear only when the current
 * user's shared data holds a non-empty "hosts" or "user_list" array, while the objects row is
 * always shown. Each row keeps its selected state as a Boolean tag on its icon and keeps
 * filter_list in step, with code 0 for hosts, 1 for users and 2 for objects.
 */
package ba.optimus.fragments.map;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import java.util.ArrayList;
import java.util.List;

public class MapResourceFragment extends BaseDialogFragment {

    LayoutInflater mInflater;
    LinearLayout ll_map_resource;
    /**
     * Filter codes selected at the moment, in the order they were selected. It is passed as the
     * "filters" integer list to the map fragment. It is created as an ArrayList, and the start
     * button relies on that when it casts the list for the Bundle.
     */
    List<Integer> filter_list;

    public MapResourceFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set here because DialogFragment applies it only before its dialog is built;
        // it removes the title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar);

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_map_resource, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window is resized on every resume. It spans the full width, its height fits the
        // rows, and its background is transparent so only the inflated layout's own background
        // shows.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mInflater = LayoutInflater.from(getActivity());

        ll_map_resource = (LinearLayout)view.findViewById(R.id.ll_map_resource);

        filter_list = new ArrayList<>();

        // The hosts row is added only if the shared data has a non-empty "hosts" array, so
        // otherwise code 0 can never enter filter_list.
        if (optimus.getUser_2().data.get("shared").has("hosts") && optimus.getUser_2().data.get("shared").get("hosts").size() > 0) {

            View resource_hosts = mInflater.inflate(R.layout.fragment_map_resource_simple_item, ll_map_resource, false);

            TextView tv_resource_label = (TextView) resource_hosts.findViewById(R.id.tv_resource_label);
            final ImageView btn_resource = (ImageView) resource_hosts.findViewById(R.id.btn_resource);

            // The tag starts as false so the click listener's Boolean cast always finds a value.
            btn_resource.setTag(false);

            tv_resource_label.setText(R.string.LABEL_FILTER_MAP_RESOURCE_HOSTS);

            // A click anywhere in the row flips its state. A selected row gets the plain "checked"
            // icon back and drops code 0; an unselected row takes the active icon and adds code 0.
            // remove is given an Integer object, so it removes the value 0, not the element at
            // index 0.
            resource_hosts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean is_selected = (Boolean)btn_resource.getTag();

                    if(is_selected) {
                        btn_resource.setImageResource(R.drawable.checked);
                        btn_resource.setTag(false);
                        filter_list.remove((Integer)0);
                    }
                    else {
                        btn_resource.setImageResource(R.drawable.checked_active);
                        btn_resource.setTag(true);
                        filter_list.add(0);
                    }
                }
            });

            ll_map_resource.addView(resource_hosts);

            // The argument sets the starting state after the row is added. A null Bundle or a
            // missing key leaves the row unselected. For example, isHostsSelected=true makes
            // filter_list [0] before any click.
            if(getArguments()!= null && getArguments().get("isHostsSelected")!=null && getArguments().getBoolean("isHostsSelected", false)) {
                btn_resource.setImageResource(R.drawable.checked_active);
                btn_resource.setTag(true);
                filter_list.add(0);
            }
            else {
                btn_resource.setImageResource(R.drawable.checked);
                btn_resource.setTag(false);
                filter_list.remove((Integer)0);
            }

        }

        // The users row follows the same pattern with code 1 and appears only for a non-empty
        // "user_list". An exception while building it is logged and the rest of the dialog is
        // still built, though a partly built row may already have been added.
        if (optimus.getUser_2().data.get("shared").has("user_list") && optimus.getUser_2().data.get("shared").get("user_list").size() > 0) {

            try {

                View resource_user = mInflater.inflate(R.layout.fragment_map_resource_simple_item, ll_map_resource, false);

                TextView tv_resource_label = (TextView) resource_user.findViewById(R.id.tv_resource_label);
                final ImageView btn_resource = (ImageView) resource_user.findViewById(R.id.btn_resource);

                btn_resource.setTag(false);

                tv_resource_label.setText(R.string.LABEL_FILTER_MAP_RESOURCE_USERS);

                resource_user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean is_selected = (Boolean)btn_resource.getTag();

                        if(is_selected) {
                            btn_resource.setImageResource(R.drawable.user);
                            btn_resource.setTag(false);
                            filter_list.remove((Integer)1);
                        }
                        else {
                            btn_resource.setImageResource(R.drawable.user_active);
                            btn_resource.setTag(true);
                            filter_list.add(1);
                        }
                    }
                });

                ll_map_resource.addView(resource_user);

                if(getArguments()!= null && getArguments().get("isUsersSelected")!=null && getArguments().getBoolean("isUsersSelected", false)) {
                    btn_resource.setImageResource(R.drawable.user_active);
                    btn_resource.setTag(true);
                    filter_list.add(1);
                }
                else {
                    btn_resource.setImageResource(R.drawable.user);
                    btn_resource.setTag(false);
                    filter_list.remove((Integer)1);
                }

            }
            catch (Exception localException){
                optimus.AddError("MapResourceFragment onViewCreated", localException.getMessage(), localException);
            }

        }

        // The objects row, code 2, has no data condition and is always present. Its starting state
        // comes from isObjectsSelected.
        View resource_object = mInflater.inflate(R.layout.fragment_map_resource_simple_item, ll_map_resource, false);

        TextView tv_resource_label = (TextView) resource_object.findViewById(R.id.tv_resource_label);
        final ImageView btn_resource = (ImageView) resource_object.findViewById(R.id.btn_resource);

        tv_resource_label.setText(R.string.LABEL_FILTER_MAP_RESOURCE_OBJECTS);

        btn_resource.setTag(false);

        resource_object.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean is_selected = (Boolean)btn_resource.getTag();

                if(is_selected) {
                    btn_resource.setImageResource(R.drawable.object);
                    btn_resource.setTag(false);
                    filter_list.remove((Integer)2);
                }
                else {
                    btn_resource.setImageResource(R.drawable.object_active);
                    btn_resource.setTag(true);
                    filter_list.add(2);
                }
            }
        });

        ll_map_resource.addView(resource_object);

        if(getArguments()!= null && getArguments().get("isObjectsSelected")!=null && getArguments().getBoolean("isObjectsSelected", false)) {
            btn_resource.setImageResource(R.drawable.object_active);
            btn_resource.setTag(true);
            filter_list.add(2);
        }
        else {
            btn_resource.setImageResource(R.drawable.object);
            btn_resource.setTag(false);
            filter_list.remove((Integer)2);
        }

        // Start does nothing while no filter is selected. Otherwise the dialog dismisses itself
        // and pops the top back-stack entry if there is one. It then adds a new OsmMapFragment,
        // tagged "osmMapFragment", into menu_container on the back stack. The list keeps selection
        // order: selecting objects and then hosts sends [2, 0].
        view.findViewById(R.id.btn_filter_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (filter_list.size() > 0) {

                        Bundle b = new Bundle();

                        // The cast holds only because filter_list was created as an ArrayList in
                        // onViewCreated.
                        b.putIntegerArrayList("filters", (ArrayList<Integer>)filter_list);

                        OsmMapFragment fm = new OsmMapFragment();
                        fm.setArguments(b);

                        MapResourceFragment.this.dismiss();

                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                            getActivity().getSupportFragmentManager().popBackStack();

                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.menu_container, fm, "osmMapFragment").addToBackStack(null).commit();

                    }

                }
                catch (Exception localException){
                    optimus.AddError("MapResourceFragment btn_filter_start.OnClickListener", localException.getMessage(), localException);
                }
            }
        });

        // Close only dismisses the dialog; the selection is discarded and no map is opened.
        view.findViewById(R.id.btn_filter_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    MapResourceFragment.this.dismiss();

                }
                catch (Exception localException){
                    optimus.AddError("MapResourceFragment btn_filter_close onClickListener", localException.getMessage(), localException);
                }
            }
        });

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
