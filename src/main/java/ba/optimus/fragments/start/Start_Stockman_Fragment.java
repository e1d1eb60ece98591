package ba.optimus.fragments.start;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import ba.optimus.R;

/**
 * Home screen of the stockman (access level 12). It is the HomeFragment dashboard placed directly
 * in HomeActivity, which ActionFragment's orders and reception entries keep when they open their
 * screens. The whole home layout is bound through HomeFragment_ViewBinding, because the
 * dashboard code uses more of its views than Start_Stockman_Fragment_ViewBinding binds.
 */
public class Start_Stockman_Fragment extends HomeFragment {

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
