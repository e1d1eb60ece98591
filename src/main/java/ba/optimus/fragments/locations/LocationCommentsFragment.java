/*
 * Hosts the comment thread for one location: it reads the "ObjectID" argument and places a
 * ThreadFragment, set with the current user as sender and that id as receiver, into its own layout
 * through the child fragment manager. newInstance turns off dialog mode, and onCreate applies the
 * full-screen style.
 */
package ba.optimus.fragments.locations;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ba.optimus.R;
import ba.optimus.fragments.messages.ThreadFragment;
import ba.optimus.helpers.BaseDialogFragment;
import ba.optimus.helpers.optimus;

public class LocationCommentsFragment extends BaseDialogFragment
{
    public static LocationCommentsFragment newInstance()
    {
        LocationCommentsFragment fragment = new LocationCommentsFragment();
        // With dialog mode off, the fragment's view goes into the container it is added to instead
        // of a separate dialog window.
        fragment.setShowsDialog(false);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //for full screen
        setStyle(0, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.location_comments_fragment, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        try
        {
            // Without an id no thread is attached and the layout stays empty.
            if (getArguments() == null || getArguments().get("ObjectID") == null) return;

            Long ObjectID = getArguments().getLong("ObjectID");

            //create instance for thread fragment
            ThreadFragment fragment = new ThreadFragment();
            // Plain fields are set before commit so that ThreadFragment has them once it runs; the
            // type and option values are passed as they stand.
            fragment.sender_id = optimus.getUser_2().id;
            fragment.receiver_id = ObjectID;
            fragment.type_id = 3;
            fragment.option_id = 31;

            // Using the child manager ties the thread's lifecycle to this fragment, and replace
            // removes any fragment already in fragment_messages.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fr = fragmentManager.beginTransaction();

            fr.replace(R.id.fragment_messages, fragment);
            fr.commit();
        }
        catch (Exception ex)
        {
            optimus.AddError("LocationCommentsFragment", "onViewCreated", ex);
        }

    }
}
