package ba.optimus.fragments.notifications;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ba.optimus.R;
import ba.optimus.adapters.notifications.notification_event_log_adapter;
import ba.optimus.data.DL_Notifications;
import ba.optimus.helpers.BaseFragment;
import ba.optimus.helpers.optimus;

/**
 * The user's notification event log, newest first (opened by BlankActivity, caller 60, when a
 * pushed notification is tapped). start_date is the time of the notification that was tapped; the
 * list opens at that entry.
 */
public class notification_event_log_fragment extends BaseFragment {

    public long start_date = 0;

    ListView list;
    notification_event_log_adapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_event_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            list = view.findViewById(R.id.list);

            Cursor cursor = DL_Notifications.GET_NOTIFICATION_LOG();
            mAdapter = new notification_event_log_adapter(getActivity(), cursor, this, start_date);
            list.setAdapter(mAdapter);

            // Rows are ordered by dt descending, so the first one not newer than start_date is
            // the tapped notification.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (cursor.getLong(cursor.getColumnIndex("dt")) <= start_date) {
                        list.setSelection(cursor.getPosition());
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            optimus.AddError("notification_event_log_fragment", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the log cursor with the list.
        if (mAdapter != null)
            mAdapter.changeCursor(null);
    }
}
