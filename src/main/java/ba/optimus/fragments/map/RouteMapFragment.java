/*
 * Shows a full-screen dialog with a Google map that marks the points in the public nodes array and
 * moves the camera onto them. onCreateView reuses the view or inflates the dialog layout again.
 * onActivityCreated makes sure a SupportMapFragment sits in the R.id.map container. Each onResume
 * then asks that fragment for the map asynchronously, and bindData redraws the markers. nodes must
 * be assigned before the map becomes ready, and errors at each stage are logged through
 * optimus.AddError rather than thrown.
 */
package ba.optimus.fragments.map;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ba.optimus.R;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public class RouteMapFragment extends BaseDialogFragment {

    /**
     * The layout inflated by this instance.
     */
    private View view;
    SupportMapFragment fragment;
    GoogleMap map;

    /**
     * Route points read by bindData; each element is read for its latitude, longitude, client_id
     * and name fields.
     */
    public ArrayNode nodes;

    public static RouteMapFragment newInstance() {
        return new RouteMapFragment();
    }

    public RouteMapFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

    }
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A view left from an earlier call may still be attached to its old parent. It must be
        // detached first, or the container would reject it when adding it again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // If inflation throws InflateException, the previous view is returned, and that view
            // is null on the first call.
            view = inflater.inflate(R.layout.fragment_dialog_route_map, container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }

        return view;


    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            FragmentManager fm = getChildFragmentManager();
            // After recreation the child manager may already hold a map fragment, so a new one is
            // added only when none is found.
            fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
            if (fragment == null) {
                fragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.map, fragment).commit();
            }
        }
        catch (Exception localException){
            optimus.AddError("MapFragment", localException.getMessage(), localException);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        try {

            // This runs on every resume, and each callback clears the map and draws it again. The
            // location layer is enabled only once fine location permission is granted, because
            // enabling it without that permission throws.
            fragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

                    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                    }

                    bindData();

                }
            });

        }
        catch (Exception localException){
            optimus.AddError("MapFragment", localException.getMessage(), localException);
        }
    }

    private void bindData(){

        try {

            // Clearing first makes repeated calls redraw from scratch instead of adding duplicate
            // markers.
            map.clear();

            LatLngBounds.Builder builderAll = new LatLngBounds.Builder();

            for(int i=0; i< nodes.size(); i++){
                // A node with latitude 0 is skipped, so it gets no marker and is left out of the
                // bounds.
                if(nodes.get(i).get("latitude").asDouble()!=0.0){

                    LatLng position;
                    // client coordinates are stored as integers scaled by 1e7
                    if(nodes.get(i).get("client_id").asLong()>0){
                        // A positive client_id selects the scaled form, so a stored 435000000
                        // becomes 43.5 degrees. Other nodes are used as plain degrees.
                        position = new LatLng(nodes.get(i).get("latitude").asDouble()/10000000, nodes.get(i).get("longitude").asDouble()/10000000);
                    }
                    else {
                        position = new LatLng(nodes.get(i).get("latitude").asDouble(), nodes.get(i).get("longitude").asDouble());
                    }

                    // The icon is looked up by name from the node's position in the array. The
                    // third node uses drawable "icon3" whether or not earlier nodes were skipped.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .title(nodes.get(i).get("name").asText())
                            .snippet(nodes.get(i).get("name").asText())
                            .draggable(false)
                            .icon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier("icon"+(i+1), "drawable", "ba.optimus")))
                            .position(position);

                    map.addMarker(markerOptions);
                    builderAll.include(position);
                }
            }

            // If no node had a nonzero latitude, build throws IllegalStateException. The catch
            // block logs it, so the map stays cleared and the camera does not move.
            LatLngBounds boundsAll = builderAll.build();
            // Fit the camera to all markers
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsAll, 25, 25, 5);
            map.animateCamera(cameraUpdate);
            // Center on the markers at a fixed zoom
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(boundsAll.getCenter(), 9.0f));

        }
        catch (Exception localException){
            optimus.AddError("MapFragment", localException.getMessage(), localException);
        }
    }
}
