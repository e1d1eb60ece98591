/*
 * Shows a Google map with the device's current position and the stored position of a client or one
 * of its delivery places, and lets the user drag the place marker and save the new coordinates.
 * The layout is kept in a static view reused across instances. onActivityCreated attaches a child
 * SupportMapFragment, and onResume requests the map asynchronously, running bindData once it is
 * ready. bindData reads the ID and SecondID arguments, places markers, frames the camera and wires
 * the save button. Latitude and Longitude hold the scaled coordinates to save; they start from the
 * current location and are overwritten by each marker drag.
 */
package ba.optimus.fragments.map;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import ba.optimus.data.DL_Clients;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.Notifications;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Client;
import ba.optimus.models.DeliveryPlace;

import ba.optimus.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends BaseFragment {
    GoogleMap map;
    /**
     * The inflated layout is static and shared by every instance, so the layout containing the map
     * is not inflated again while a previous copy exists. onDestroyView resets it to null.
     */
    private static View view;
    /**
     * ClientID and DeliveryPlaceID come from the arguments. Latitude and Longitude are degrees
     * multiplied by 1E07, truncated to long, and are what the save button writes.
     */
    Long ClientID = 0l, DeliveryPlaceID = 0l, Latitude = 0l, Longitude = 0l;

    SupportMapFragment fragment;

    public MapFragment() {
        // required
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            // A view can have only one parent, so the reused view is detached from its old
            // container before it is returned again.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_map, container, false);
        } catch (InflateException e) {
        /* map is already there, just return view as it is */
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the static reference makes the next onCreateView inflate a fresh layout.
        view = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            FragmentManager fm = getChildFragmentManager();
            fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
            // An existing child map fragment is reused, for example after recreation, and a new
            // one is created only when none is registered under R.id.map.
            if (fragment == null) {
                fragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.map, fragment).commit();
            }
        } catch (Exception ex) {
            optimus.AddError("MapFragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            //Map functionality
            fragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    // The my-location layer is enabled only when the permission has already been
                    // granted; no permission is requested here.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                    }
                    bindData();
                }
            });
        } catch (Exception ex) {
            optimus.AddError("MapFragment", ex.getMessage(), ex);
        }
    }

    private void bindData() {
        try {
            // Clearing first stops markers from piling up, because bindData runs again on each
            // resume.
            map.clear();
            if (getArguments() != null && getArguments().get("ID") != null) {
                ClientID = getArguments().getLong("ID");
            }
            if (getArguments() != null && getArguments().get("SecondID") != null) {
                DeliveryPlaceID = getArguments().getLong("SecondID");
            }
            LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder();
            boolean bounds_enabled = false;
            // Coordinates are stored as degrees multiplied by 1E07
            if (optimus.get_current_location().getAccuracy() > 0) {
                bounds_enabled = true;
                LatLng point = new LatLng(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());
                Latitude = (long) (optimus.get_current_location().getLatitude() * 1E07);
                Longitude = (long) (optimus.get_current_location().getLongitude() * 1E07);
                map.addMarker(new MarkerOptions().title(getString(R.string.str_current_location)).snippet(getString(R.string.str_current_location_text)).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_man)).position(point));
                latLngBuilder.include(point);
            }
            // Both places are loaded, but a found delivery place takes precedence, and the client
            // is shown only when there is no delivery place.
            Client client_place = DL_Clients.GetByClientID(ClientID);
            DeliveryPlace delivery_place = DL_Clients.GetByDeliveryPlaceID(DeliveryPlaceID);
            if (delivery_place != null) {
                LatLng point;
                // A stored 0 in either coordinate means no position is saved. The marker then
                // falls back to the current fix or, without one, to a fixed point.
                if (delivery_place.Latitude != 0d && delivery_place.Longitude != 0d) {
                    point = new LatLng(delivery_place.Latitude / 1E07, delivery_place.Longitude / 1E07);
                } else {
                    if (optimus.get_current_location().getAccuracy() > 0) {
                        point = new LatLng(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());
                    } else {
                        point = new LatLng(44.5, 17.5);
                    }
                }
                // Only this place marker is draggable. Its zIndex of 1000 draws it above the
                // current-location marker where the two overlap.
                map.addMarker(new MarkerOptions().title(delivery_place.Name).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location)).zIndex(1000).position(point));
                latLngBuilder.include(point);
                bounds_enabled = true;
            } else if (client_place != null) {
                LatLng point;
                if (client_place.Latitude != 0d && client_place.Longitude != 0d) {
                    point = new LatLng(client_place.Latitude / 1E07, client_place.Longitude / 1E07);
                } else {
                    if (optimus.get_current_location().getAccuracy() > 0) {
                        point = new LatLng(optimus.get_current_location().getLatitude(), optimus.get_current_location().getLongitude());
                    } else {
                        point = new LatLng(44.5, 17.5);
                    }
                }
                map.addMarker(new MarkerOptions().title(client_place.Name).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location)).zIndex(1000).position(point));
                latLngBuilder.include(point);
                bounds_enabled = true;
            }

            if (bounds_enabled) {
                final LatLngBounds bounds = latLngBuilder.build();
                // The camera first fits the collected points into a 25×25 pixel area with 5 pixels
                // of padding, then a second animation centres the bounds at zoom 9.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 25, 25, 5));
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 9));
            }

            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    // Each finished drag replaces the values to save. For example, a drop at
                    // longitude 17.123 stores 171230000.
                    Latitude = (long) (marker.getPosition().latitude * 1E07);
                    Longitude = (long) (marker.getPosition().longitude * 1E07);
                }

                @Override
                public void onMarkerDragStart(Marker marker) {

                }
            });

            // The save button is visible by default. It is hidden when GPS_EDIT_RESTRICTION is
            // true and the shown place already has positive stored coordinates, so existing
            // positions cannot be changed.
            getView().findViewById(R.id.fab_save).setVisibility(View.VISIBLE);
            if (delivery_place != null && delivery_place.Latitude > 0 && delivery_place.Longitude > 0
                    && optimus.getUser_2().account_data.has("GPS_EDIT_RESTRICTION")
                    && optimus.getUser_2().account_data.get("GPS_EDIT_RESTRICTION").asBoolean()) {
                getView().findViewById(R.id.fab_save).setVisibility(View.GONE);
            } else if (client_place != null && client_place.Latitude > 0 && client_place.Longitude > 0
                    && optimus.getUser_2().account_data.has("GPS_EDIT_RESTRICTION")
                    && optimus.getUser_2().account_data.get("GPS_EDIT_RESTRICTION").asBoolean()) {
                getView().findViewById(R.id.fab_save).setVisibility(View.GONE);
            }

            getView().findViewById(R.id.fab_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        dialog.setContentView(R.layout.window_confirm);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        // The dialog cannot be cancelled by tapping outside or pressing back, so
                        // only OK or Cancel closes it.
                        dialog.setCancelable(false);

                        TextView title = (TextView) dialog.findViewById(R.id.title);
                        title.setText(R.string.confirm_gps_title);

                        TextView text = (TextView) dialog.findViewById(R.id.text);
                        text.setText(R.string.confirm_gps_message);

                        dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // This branch saves the client location when no delivery place
                                    // was given. Both scaled values must be positive, so nothing
                                    // is saved when there is no fix and no drag (both still 0), or
                                    // when either coordinate is negative.
                                    if (ClientID > 0 && Longitude > 0 && Latitude > 0 && DeliveryPlaceID == 0) {
                                        DL_Clients.UpdateClientLocation(ClientID, Latitude, Longitude);
                                        Notifications.showNotification(getActivity(), getString(R.string.str_success), getString(R.string.str_success_gps), 0);
                                        // With Action 1 the fragment pops itself off the back
                                        // stack, and the activity finishes if only one entry
                                        // remains.
                                        if (getArguments() != null && getArguments().get("Action") != null && getArguments().getInt("Action") == 1) {
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 1) {
                                                getActivity().finish();
                                            }
                                        } else {
                                            // Calling onResume reloads the map through bindData,
                                            // which resets Latitude and Longitude to the current
                                            // fix when one exists.
                                            onResume();
                                        }
                                    }
                                    // This branch saves the delivery place location when a
                                    // delivery place was given. It requires the same
                                    // positive-coordinate conditions as the client branch.
                                    if (ClientID > 0 && Longitude > 0 && Latitude > 0 && DeliveryPlaceID > 0) {
                                        DL_Clients.UpdateDeliveryPlaceLocation(DeliveryPlaceID, Latitude, Longitude);
                                        Notifications.showNotification(getActivity(), getString(R.string.str_success), getString(R.string.str_success_gps), 0);
                                        if (getArguments() != null && getArguments().get("Action") != null && getArguments().getInt("Action") == 1) {
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 1) {
                                                getActivity().finish();
                                            }
                                        } else {
                                            onResume();
                                        }
                                    }
                                } catch (Exception ex) {
                                    optimus.AddError("LogOut", ex.getMessage(), ex);
                                }
                                // The dialog closes after OK whether or not a save happened or an
                                // error was logged.
                                dialog.dismiss();
                            }
                        });

                        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    } catch (Exception ex) {
                        optimus.AddError("MapFragment", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception ex) {
            optimus.AddError("MapFragment", ex.getMessage(), ex);
        }
    }
}
