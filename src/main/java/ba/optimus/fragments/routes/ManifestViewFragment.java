/*
 * Shows one stored route as a full-screen dialog. The route is read from the DL_Routes record for
 * `_id`, and its JSON `data` column is parsed. Each element of the `nodes` array becomes a row,
 * with a divider after it. A floating button opens `RouteMapFragment` with the same nodes. Callers
 * must set `_id`, and optionally `fragment`, before the view is created. On dismiss, a calling
 * `RoutesFragment` is told to rebind its data.
 */
package ba.optimus.fragments.routes;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.data.DL_Routes;
import ba.optimus.fragments.map.RouteMapFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;

public class ManifestViewFragment extends BaseDialogFragment {
    LinearLayout ll_container;
    static SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Formats a node's `start_time`; the long value is taken as epoch milliseconds and shown as
     * hour and minute only.
     */
    static SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    /**
     * Key of the route record loaded by `bindList`; it must be assigned before `onViewCreated`
     * runs, otherwise the default 0 is queried.
     */
    public Long _id = 0l;
    /**
     * Calling fragment that is refreshed on dismiss; only a `RoutesFragment` is acted on.
     */
    public Fragment fragment = null;
    public ObjectNode data = JsonNodeFactory.instance.objectNode();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set here, before the dialog is built, for the full-screen theme to
        // take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.routes_view_fragment, container, false);

    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        try {
            // The `instanceof` test alone already rejects null, so a missing caller is simply
            // skipped.
            if (fragment != null && fragment instanceof RoutesFragment)
                ((RoutesFragment) fragment).bindData();
        }catch (Exception ex){
            optimus.AddError("ManifestViewFragment", ex.getMessage(), ex);
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try{
            TextView lit_date_from = getView().findViewById(R.id.lit_date_from);
            TextView lit_date_to = getView().findViewById(R.id.lit_date_to);
            TextView lit_description = getView().findViewById(R.id.lit_description);
            TextView lit_code2 = getView().findViewById(R.id.lit_code2);
            ll_container = getView().findViewById(R.id.ll_container);

            bindList();

        }catch (Exception ex)
        {
            optimus.AddError("ManifestViewFragment", ex.getMessage(), ex);
        }
    }
    private void bindList()
    {
         Cursor cursor = null;
         try {

             // Columns are read straight from the returned cursor, without moving it, so its
             // position is whatever `GET_Route` leaves.
             cursor = DL_Routes.GET_Route(this._id);
             Long route_id = cursor.getLong(cursor.getColumnIndex("route_id"));

             ObjectMapper mapper = new ObjectMapper();
             // A `data` value that is not a JSON object fails this cast, and a missing `nodes`
             // makes `nodes` null and fails at the loop. Both are caught below, and the list stays
             // empty.
             final ObjectNode objectNode = (ObjectNode) mapper.readTree(cursor.getString(cursor.getColumnIndex("data")));
             ArrayNode nodes = (ArrayNode) objectNode.get("nodes");
             // The cursor is closed as soon as the JSON is extracted; the finally block only
             // closes it when an exception came before this point.
             cursor.close();
             getView().findViewById(R.id.fab).setVisibility(View.VISIBLE);
             getView().findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     try {
                         RouteMapFragment dialog = RouteMapFragment.newInstance();
                         // Nodes are re-read from the captured parsed object at click time, so the
                         // map gets the same array the list was built from.
                         dialog.nodes = (ArrayNode) objectNode.get("nodes");
                         dialog.show(getFragmentManager(), "routeAddFragment");
                     }catch (Exception ex)
                     {
                         optimus.AddError("ManifestViewFragment", ex.getMessage(), ex);
                     }
                 }
             });
             View v = null;

             LayoutInflater inf = LayoutInflater.from(getActivity());
             // Clearing first keeps a repeated call from appending a second copy of the rows.
             ll_container.removeAllViews();

             for (int i = 0; i < nodes.size(); i++) {
                 // Each node adds two children, a row and a divider, so 3 nodes give 6 views. A
                 // node lacking any read field makes `get` return null and throws, which stops the
                 // remaining rows.
                 v = inf.inflate(R.layout.list_item_save_2, ll_container, false);
                 ((TextView)v.findViewById(R.id.lit_text)).setText(nodes.get(i).get("name").asText());
                 ((TextView)v.findViewById(R.id.lit_sub_text)).setText(nodes.get(i).get("note").asText());
                 ((TextView)v.findViewById(R.id.lit_text_3)).setText(getString(R.string.distance)+" "+ Common.GenerateFormat(nodes.get(i).get("target").asDouble()));
                 ((TextView)v.findViewById(R.id.txt_ID)).setText(""+(i+1));
                 ((TextView)v.findViewById(R.id.lit_date)).setText(tf.format(nodes.get(i).get("start_time").asLong()));
                 ((TextView)v.findViewById(R.id.lit_date_2)).setText(Common.convertDurationtoString(nodes.get(i).get("duration").asLong()));

                 // Green marks stops that have coordinates
                 if (nodes.get(i).get("latitude").asDouble() != 0 && nodes.get(i).get("longitude").asDouble() != 0)
                     v.findViewById(R.id.txt_ID).setBackgroundColor(getResources().getColor(R.color.Green));
                 else
                     v.findViewById(R.id.txt_ID).setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                 // The row number is one-based: the first node shows "1". Either coordinate being
                 // 0 counts as missing, so latitude 0 with longitude 18 still gets the primary
                 // colour.
                 ll_container.addView(v);

                 View v2 = inf.inflate(R.layout.divider_linear_layout, ll_container, false);

                 ll_container.addView(v2);

             }

         }catch (Exception ex)
         {
             optimus.AddError("ManifestViewFragment", ex.getMessage(), ex);
         }
         finally
         {
             if (cursor != null && !cursor.isClosed())
                 cursor.close();
         }
    }
}
