package ba.optimus.adapters.messages;

import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.Fragment;

/**
 * Unread messages on the home screen, from the cursor of DL_Messages.GET_Unread, which holds one
 * unread message per conversation (grouped by sender, receiver and group) with the columns of the
 * message table. Its rows are drawn like the rows of a thread: text, time, day and sender.
 */
public class UnreadAdapter extends ThreadAdapter {

    public UnreadAdapter(Context context, Cursor c, Fragment fragment) {
        super(context, c, fragment);
    }
}
