package ba.optimus.fragments.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ba.optimus.R;

/**
 * Home screen of the order manager (access level 6, the order approver). Like
 * Start_Stockman_Fragment, it is the HomeFragment dashboard placed directly in HomeActivity, with
 * the whole home layout bound through HomeFragment_ViewBinding.
 */
public class Start_OrderManager_Fragment extends HomeFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        unbinder = new HomeFragment_ViewBinding(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // the start-time synchronization that StartFragment runs for the other users
        StartFragment.check_prefs(getActivity());
        super.onViewCreated(view, savedInstanceState);
    }
}
