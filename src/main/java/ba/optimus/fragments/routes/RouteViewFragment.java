/*
 * Shows one stored route, looked up by _id, as a full-screen dialog. It reads the row with
 * DL_Routes.GET_Route, parses its "data" JSON column, then fills the header labels and one
 * inflated row per route node. The caller sets _id, and optionally fragment, before showing the
 * dialog, because bindList reads _id as soon as the view exists. The edit links pop the back stack
 * and add a RouteAddFragment built from the parsed JSON, and the map link opens a RouteMapFragment
 * with the node array. Delete asks for confirmation, removes the row and dismisses, and onDismiss
 * then refreshes the calling RoutesFragment.
 */
package ba.optimus.fragments.routes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ba.optimus.data.DL_Routes;
import ba.optimus.fragments.map.RouteMapFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import ba.optimus.R;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;

public class RouteViewFragment extends BaseDialogFragment {


    /**
     * No time zone or locale is set, so both formats use the device defaults; df renders the JSON
     * "date" millis as day.month.year and tf renders each node's "start_time" millis as
     * hours:minutes.
     */
    static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    static SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

    TextView lit_description,lit_date,lit_day,lit_code;
    /**
     * Key of the route row; it is read by bindList during onViewCreated and by the delete
     * confirmation, so it must be assigned before the dialog is shown.
     */
    public Long _id=0L;
    /**
     * Screen that opened this dialog; it is handed on to RouteAddFragment and, when it is a
     * RoutesFragment, reloaded in onDismiss.
     */
    public Fragment fragment=null;
    LinearLayout ll_container;

    public static RouteViewFragment newInstance() {
        return new RouteViewFragment();
    }

    public RouteViewFragment() {
        JsonNodeFactory factory = JsonNodeFactory.instance;
        ObjectNode jsonNode = factory.objectNode();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FullScreenDialogStyle is applied in onCreate, before the dialog window is built.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.route_view, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // The opening list is reloaded whenever this dialog closes, whether by back, by delete
            // or by an edit link. Failures are logged through optimus.AddError, not thrown.
            if(fragment!=null && fragment instanceof RoutesFragment)
            {
                ( (RoutesFragment)fragment).bindData();
            }
        }
        catch (Exception ex)
        {
            optimus.AddError("RouteViewFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {



            lit_date = ((TextView) getView().findViewById(R.id.lit_date));
            lit_day = ((TextView) getView().findViewById(R.id.lit_day));
            lit_description = ((TextView) getView().findViewById(R.id.lit_description));
            lit_code= ((TextView) getView().findViewById(R.id.lit_code));
            ll_container = (LinearLayout) getView().findViewById(R.id.ll_container);

            // The delete link is only made visible when option 20 grants "delete"; bindList can
            // hide it again for locked routes.
            if(Common.check_option_permission(20L,"delete","true")) {
                getView().findViewById(R.id.lit_delete).setVisibility(View.VISIBLE);
            }
            getView().findViewById(R.id.lit_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A plain Dialog with a transparent background and no dimming, so the look
                        // comes entirely from custom_dialog_small.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.custom_dialog_small);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        TextView lbl_head = ((TextView) dialog.findViewById(R.id.title));
                        lbl_head.setText(R.string.route);
                        TextView lbl_text = ((TextView) dialog.findViewById(R.id.text));
                        lbl_text.setText(R.string.delete_question);

                        dialog.findViewById(R.id.bt_accept).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The row is read again at confirm time to pick the delete
                                    // path. A route_id above 0 goes to
                                    // DL_Routes.DELETE_Route(_id); 0 or below goes to
                                    // DL_Routes.DELETE(_id). For example, route_id 15 uses
                                    // DELETE_Route and route_id 0 uses DELETE.
                                    Cursor cr = DL_Routes.GET_Route(_id);
                                    Long RouteID = cr.getLong(cr.getColumnIndex("route_id"));
                                    cr.close();
                                    if(RouteID>0)
                                    {
                                        DL_Routes.DELETE_Route(_id);
                                    }
                                    else {
                                        DL_Routes.DELETE(_id);
                                    }
                                    dialog.dismiss();
                                    // Dismissing this fragment fires onDismiss, which reloads the
                                    // RoutesFragment list so the deleted route disappears.
                                    dismiss();
                                } catch (Exception ex) {
                                    optimus.AddError("RouteViewFragment", ex.getMessage(), ex);
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.findViewById(R.id.bt_decline).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                    catch (Exception e)
                    {
                        optimus.AddError("RouteViewFragment", e.getMessage(), e);
                    }
                }
            });
            // Runs only after every view field above is assigned, because bindList writes into
            // them.
            bindList();
        } catch (Exception ex) {
            optimus.AddError("RouteViewFragment", ex.getMessage(), ex);
        }
    }

    /**
     * Reads the route row and parses "data". The JSON must hold "nodes" (an array), "route_type",
     * "date", "day" and "locked", and each node must hold name, note, target, start_time,
     * duration, latitude and longitude. Any exception stops binding at that point, is logged, and
     * closes the cursor if it is still open.
     */
    private void bindList() {
        Cursor crr=null;
        try {
            crr=  DL_Routes.GET_Route(_id);
            // route_id is captured by the lit_edit listener and also decides whether lit_edit
            // stays visible further down.
            Long RouteID= crr.getLong(crr.getColumnIndex("route_id"));
            ObjectMapper objectMapper=new ObjectMapper();
             ObjectNode objectNode = (ObjectNode)objectMapper.readTree( crr.getString(crr.getColumnIndex("data")));
             ArrayNode nodes= (ArrayNode)objectNode.get("nodes");
             // A route_type of 1 shows ll_route_container_plavi; any other value shows
             // ll_route_container.
             if(objectNode.get("route_type").asInt()==1)
             {
                 getView().findViewById(R.id.ll_route_container).setVisibility(View.GONE);
                 getView().findViewById(R.id.ll_route_container_plavi).setVisibility(View.VISIBLE);
             }
             else{
                 getView().findViewById(R.id.ll_route_container).setVisibility(View.VISIBLE);
                 getView().findViewById(R.id.ll_route_container_plavi).setVisibility(View.GONE);
             }
            lit_date.setText(df.format(objectNode.get("date").asLong()));
            lit_code.setText(crr.getString(crr.getColumnIndex("code")));
            lit_description.setText(crr.getString(crr.getColumnIndex("description")));
            // "day" is used as an index into Common.days, so a value outside that array throws and
            // the rest of the binding is skipped.
            lit_day.setText(Common.days[objectNode.get("day").asInt()]);
            // The cursor is closed as soon as the header columns are read. The listeners below use
            // only objectNode and RouteID, which were captured earlier.
            crr.close();

            ///// EDIT

            getView().findViewById(R.id.lit_edit_status).setVisibility(View.VISIBLE);
            // Opens RouteAddFragment with the same JSON but RouteID 0L, whereas lit_edit passes
            // the real RouteID.
            getView().findViewById(R.id.lit_edit_status).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        RouteAddFragment routeAddFragment = RouteAddFragment.newInstance();
                        routeAddFragment.jsonNode=objectNode;
                        routeAddFragment.fragment = fragment;
                        routeAddFragment.RouteID=0L;
                        FragmentActivity activity = getActivity();
                        // popBackStackImmediate synchronously removes the top back-stack entry
                        // before the editor is added on top.
                        activity.getSupportFragmentManager().popBackStackImmediate();
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, routeAddFragment, "routeAddFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("RouteViewFragment", ex.getMessage(), ex);
                    }
                }
            });

            // Visibility granted here can still be overridden by the locked and negative RouteID
            // checks further down, because those run later.
            if(Common.check_option_permission(20L,"edit","true")==true) {
                getView().findViewById(R.id.lit_edit).setVisibility(View.VISIBLE);
            }
            getView().findViewById(R.id.lit_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        RouteAddFragment routeAddFragment = RouteAddFragment.newInstance();
                        routeAddFragment.jsonNode=objectNode;
                        routeAddFragment.fragment = fragment;
                        routeAddFragment.RouteID=RouteID;
                        FragmentActivity activity = getActivity();
                        activity.getSupportFragmentManager().popBackStackImmediate();
                        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, routeAddFragment, "routeAddFragment").addToBackStack(null).commit();
                    } catch (Exception ex) {
                        optimus.AddError("RouteViewFragment", ex.getMessage(), ex);
                    }
                }
            });

            getView().findViewById(R.id.lit_view_on_map).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lit_view_on_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        RouteMapFragment routeMapFragment = RouteMapFragment.newInstance();
                        // The map receives the same "nodes" array object that the list below is
                        // built from.
                        routeMapFragment.nodes = (ArrayNode)objectNode.get("nodes");

                        routeMapFragment.show(getFragmentManager(), "routeAddFragment");
                    } catch (Exception ex) {
                        optimus.AddError("RouteViewFragment", ex.getMessage(), ex);
                    }
                }
            });




            // A locked route hides delete and edit whatever the permissions allow; lit_edit_status
            // and the map link stay visible.
            if(objectNode.get("locked").asBoolean()==true)
            {
                getView().findViewById(R.id.lit_delete).setVisibility(View.GONE);
                getView().findViewById(R.id.lit_edit).setVisibility(View.GONE);
            }

            // A negative route_id hides only lit_edit.
            if(RouteID<0)
            {
                getView().findViewById(R.id.lit_edit).setVisibility(View.GONE);
            }
            LayoutInflater ll =LayoutInflater.from(getActivity());
            // Clearing the container first means that binding again does not duplicate the rows.
            ll_container.removeAllViews();
            // Each node adds a row and a gray separator, so n nodes give 2n children. The number
            // badge is 1-based, so node 0 shows "1".
            for (int i=0;i<nodes.size();i++) {
                View vv=ll.inflate(R.layout.listitem_route_days_points, ll_container, false);
                ((TextView) vv.findViewById(R.id.lit_name)).setText(  nodes.get(i).get("name").asText());
                ((TextView) vv.findViewById(R.id.lit_interval)).setText(  nodes.get(i).get("note").asText());
                ((TextView) vv.findViewById(R.id.lit_duration)).setText(getString(R.string.normal_time)+" "+Common.GenerateFormat(nodes.get(i).get("target").asDouble()));
                ((TextView) vv.findViewById(R.id.lit_nummber)).setText((i+1)+"");
                ((TextView) vv.findViewById(R.id.lit_start_time)).setText(tf.format(nodes.get(i).get("start_time").asLong()));
                ((TextView) vv.findViewById(R.id.lit_distance)).setText( Common.convertDurationtoString(nodes.get(i).get("duration").asLong()  ));
                // A node counts as having no map position if either coordinate is exactly 0. For
                // example, latitude 43.85 with longitude 0 gets circle_point_no_map.
                if(nodes.get(i).get("latitude").asDouble()==0 || nodes.get(i).get("longitude").asDouble()==0) {
                    vv.findViewById(R.id.lit_nummber).setBackgroundResource(R.drawable.circle_point_no_map);
                }else{
                    vv.findViewById(R.id.lit_nummber).setBackgroundResource(R.drawable.circle_point_map);
                }
                ll_container.addView(vv);
                ll_container.addView(ll.inflate(R.layout.listitem_route_view_gray_line, ll_container, false));
            }

        } catch (Exception ex) {
            optimus.AddError("RouteViewFragment", ex.getMessage(), ex);
            if(crr!=null && !crr.isClosed()) crr.close();
        }

    }
}
