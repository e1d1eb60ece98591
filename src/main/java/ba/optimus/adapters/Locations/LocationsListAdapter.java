/*
 * Binds location rows from a cursor into location_listrow items showing name, code and a details
 * line. The details line is built from the row's JSON "data" column. The base SimpleCursorAdapter
 * mapping runs first, and the fields set here are written after it.
 */
package ba.optimus.adapters.Locations;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ba.optimus.R;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;

public class LocationsListAdapter extends SimpleCursorAdapter {
    private Context mContext;
    LayoutInflater mInflater;

    /**
     * The layout id passed here is not used for inflation, because newView always inflates
     * location_listrow.
     */
    public LocationsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                        int flags) {
        super(context, layout, c, from, to, flags);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Return a new view.
        return mInflater.inflate(R.layout.location_listrow,
                parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Called to bind an existing view with the query results
        super.bindView(view, context, cursor);
        // Name and code are set after the base mapping, so these values win over any from/to
        // mapping onto the same views. They are read outside the try, so a failure here is not
        // caught in this method.
        TextView services = view.findViewById(R.id.t_name);
        services.setText(cursor.getString(cursor.getColumnIndex("name")));
        services = view.findViewById(R.id.t_code);
        services.setText(cursor.getString(cursor.getColumnIndex("code")));
        try {
            // Upper-cased address and city are joined with ", ", e.g. "MAIN 5, CITY". If both keys
            // are missing the details line is emptied. If reading fails, it is emptied as well.
            JsonNode locationData = optimus.mapperTemp.readTree(cursor.getString(cursor.getColumnIndex("data")));
            // If the parse returns null, t_details is left untouched and can still show an earlier
            // row's text on a recycled view.
            if (locationData != null) {
                ArrayList<String> locationDetails = new ArrayList<>();

                if (locationData.get("address")!= null) locationDetails.add(locationData.get("address").asText().toUpperCase());
                if (locationData.get("city")!= null) locationDetails.add(locationData.get("city").asText().toUpperCase());
                services = view.findViewById(R.id.t_details);
                services.setText(TextUtils.join(", ", locationDetails));
            }
        } catch (Exception ex) {
            services = view.findViewById(R.id.t_details);
            services.setText("");
        }
    }
}
