/*
 * Shows contact rows from a cursor, each with a name, up to two avatar letters and a letter header
 * where the initial changes. newView inflates the row, builds a ViewHolder with its text views,
 * attaches click and long-click handlers and stores the holder as the view tag. bindView then
 * fills that holder from the current row, so the handlers read that row's ids from the tag when
 * tapped. Column indexes are looked up once and shared by all rows. A tap opens a contact edit
 * screen; a long press opens a contact view screen.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.fragments.contacts.ContactEditFragment;
import ba.optimus.fragments.contacts.ContactViewFragment;
import ba.optimus.fragments.contacts.ContactsFragment;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;

public class ContactsAdapter extends CursorAdapter
{
    /**
     * Cast to AppCompatActivity whenever a screen is shown, so the adapter must be built with an
     * activity context.
     */
    private Context mContext;
    /**
     * Cast to ContactsFragment on tap to read the client, delivery place and location ids handed
     * to the edit screen.
     */
    private Fragment mFragment;
    /**
     * Column indexes are filled on the first newView while m_id is still 0 and reused by every
     * bindView, so every cursor given to this adapter is assumed to have the same columns.
     */
    private int m_id = 0;
    private int mName = 0;
    private int mContactID = 0;
    /**
     * Initial of the nearest earlier row with a name, read from the cursor in bindView.
     */
    private String currentHeader = "";

    LayoutInflater mInflater;

    /*************  CursorAdapter constructor *****************/
    public ContactsAdapter(Context context, Fragment fragment, Cursor c)
    {
        super(context, c);

        mContext = context;

        mFragment = fragment;

        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        final View view = mInflater.inflate(R.layout.item_list_row, parent, false);

        try
        {
            // CursorAdapter calls newView before it binds a fresh view, so these indexes are set
            // before bindView first reads them.
            if (m_id == 0) {
                m_id = cursor.getColumnIndex("_id");
                mName = cursor.getColumnIndex("name");
                mContactID = cursor.getColumnIndex("contact_id");
            }

            //Create a ViewHolder object and an instance of it

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.lit_header = (TextView) view.findViewById(R.id.lit_header);

            viewHolder.lit_avatar = (TextView) view.findViewById(R.id.lit_avatar);

            viewHolder.lit_sub_text = (TextView) view.findViewById(R.id.lit_sub_text);

            viewHolder.lit_sub_total = (TextView) view.findViewById(R.id.lit_sub_total);

            viewHolder.lit_sup_text = (TextView) view.findViewById(R.id.lit_sup_text);

            viewHolder.lit_sup_total = (TextView) view.findViewById(R.id.lit_sup_total);

            viewHolder.lit_text = (TextView) view.findViewById(R.id.lit_text);

            viewHolder.lit_total = (TextView) view.findViewById(R.id.lit_total);

            //Assign view.setOnClicklistener

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The tag holds the ViewHolder from the latest bindView, so the ids belong
                        // to the row this recycled view shows now.
                        ViewHolder vw = (ViewHolder) v.getTag();

                        ContactEditFragment contactEditFragment = ContactEditFragment.newInstance();

                        contactEditFragment.id = vw._id;

                        // If the host fragment is not a ContactsFragment, this cast throws and the
                        // error is logged below instead of opening the screen.
                        contactEditFragment.client_id = ((ContactsFragment)mFragment).ClientID;
                        
                        contactEditFragment.delivery_place_id = ((ContactsFragment)mFragment).DeliveryPlaceID;

                        contactEditFragment.location_id = ((ContactsFragment)mFragment).LocationID;


                        contactEditFragment.show(((AppCompatActivity)mContext).getSupportFragmentManager(), "contactEditFragment");
                    }
                    catch (Exception ex)
                    {
                        optimus.AddError("ContactsAdapter newView" , ex.getMessage(), ex);
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    ViewHolder vw = (ViewHolder) v.getTag();

                    Bundle bundle = new Bundle();
                    // The long press passes the row's _id and contact_id as fragment arguments,
                    // not as fields.
                    bundle.putLong("_id", vw._id);
                    bundle.putLong("ID", vw.ID);

                    ContactViewFragment deliveryPlaceViewFragment = ContactViewFragment.newInstance();

                    deliveryPlaceViewFragment.setArguments(bundle);

                    deliveryPlaceViewFragment.show(((AppCompatActivity)mContext).getSupportFragmentManager(), "contactEditFragment");

                    return true;
                }
            });


            view.setTag(viewHolder);
        }
        catch (Exception ex)
        {
            optimus.AddError("ContactsAdapter newView" , ex.getMessage(), ex);
        }

        return  view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        try
        {
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            // A null name makes the length check below throw, so the error is logged and the
            // header and avatar keep older values.
            String Name = cursor.getString(mName);

            viewHolder._id = cursor.getLong(m_id);

            viewHolder.ID = cursor.getLong(mContactID);

            viewHolder.Name = Name;

            viewHolder.lit_text.setText(Name);

            // Walks back to the nearest earlier row with a non-empty name, skipping empty ones; on
            // the first row there is nothing earlier, so the header text stays empty.
            int position = cursor.getPosition();
            currentHeader = "";
            while (currentHeader.isEmpty() && cursor.moveToPrevious())
            {
                String previousName = cursor.getString(mName);
                if (previousName != null && previousName.length() > 0)
                    currentHeader = previousName.substring(0, 1).toUpperCase();
            }
            // Puts the cursor back on the row being bound after the backward walk.
            cursor.moveToPosition(position);

            // A header with the upper-cased initial appears only when it differs from the
            // nearest earlier named row's, e.g. "ana" then "Adis" shows "A" once. Empty names
            // never get a header.
            if (Name.length() > 0 && !currentHeader.equals(Name.substring(0, 1).toUpperCase()))
            {
                currentHeader = Name.substring(0, 1).toUpperCase();

                viewHolder.lit_header.setVisibility(View.VISIBLE);
                viewHolder.lit_header.setText(currentHeader);
            }
            else
            {
                viewHolder.lit_header.setVisibility(View.GONE);
            }

            // Avatar text: initials of the first two words, or the first two letters
            if (Name.contains(" "))
            {
                // split with limit -1 keeps trailing empty parts, so "Ana " still has a second
                // element; "Ana Marija" gives "AM", and letters keep their case.
                Name = (Name.split(" ", -1)[0].length() > 0 ? Name.split(" ", -1)[0].substring(0, 1) : "") + (Name.split(" ", -1)[1].length() > 0 ? Name.split(" ", -1)[1].substring(0,1) : "");
            }
            else if (Name.length() > 1)
            {
                // Names without a space keep their first two characters, e.g. "Adis" gives "Ad"; a
                // one-letter name is shown whole.
                Name = Name.substring(0, 2);
            }

            viewHolder.lit_avatar.setText(Name);

            viewHolder.lit_avatar.setBackgroundResource(R.drawable.avatar_bg_grey);
        }
        catch (Exception ex)
        {
            optimus.AddError("ContactsAdapter bindView" , ex.getMessage(), ex);
        }
    }

}
