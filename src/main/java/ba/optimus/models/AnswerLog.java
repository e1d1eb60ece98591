/*
 * One stored poll answer, with ids defaulting to 0, empty free text and Sync 0. get_id finds the
 * newest poll_answer_log row after a day cutoff that matches this object's poll, question, client
 * and object. For question types 2 and 4 the answer id must also match. It copies that row's _id
 * and answer_log_id into this object.
 */
package ba.optimus.models;

import android.database.Cursor;
import io.requery.android.database.sqlite.SQLiteDatabase;

import ba.optimus.helpers.optimus;

import java.util.Calendar;

public class AnswerLog {

	public Long _id= 0L;
	public Long AnswerLogID= 0L;
	public Long ClientID = 0L;
	public Long ObjectID = 0L;
	public Long PollID = 0L;
	public Long QuestionID = 0L;
	public Long AnswerID = 0L;
	public Long DRC = 0L;
	public String FreeText = "";
	public Integer Sync=0;

	public int get_id(int days_ago){
		try {
			
			
			Calendar c = Calendar.getInstance();
			// Hour 24 rolls over to the next midnight, so for days_ago 1 the cutoff is the start
			// of today, and for days_ago 0 only rows timed after tonight's midnight match.
			c.set(Calendar.HOUR_OF_DAY, 24);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.add(Calendar.DATE, (days_ago * -1));

			String query =  "SELECT l._id, l.answer_log_id "
							+ " FROM poll_answer_log l "
							+ " JOIN poll_question q ON l.question_id = q.question_id"
							+ " WHERE l.poll_id = " + this.PollID
							+ " AND l.question_id = " + this.QuestionID
							+ " AND CASE WHEN q.type IN (2, 4) THEN l.answer_id = " + this.AnswerID  + " ELSE 1 END "
							+ " AND l.client_id = " + this.ClientID
							+ " AND l.object_id = " + this.ObjectID
							+ " AND l.drc > " + c.getTimeInMillis()
							+ " ORDER BY l.drc DESC LIMIT 1";
			
			SQLiteDatabase db = optimus.dbHelper.get_db_readonly();
			Cursor cursor = db.rawQuery(query, null);
			// With no match both ids keep their earlier values and 1 is still returned; -1 comes
			// only from an exception.
			if (cursor.moveToFirst()) {
				this._id = cursor.getLong(cursor.getColumnIndex("_id"));
				this.AnswerLogID = cursor.getLong(cursor.getColumnIndex("answer_log_id"));
			}

			cursor.close();
			return 1;
		} catch (Exception ex) {
			return -1;
		}
	}
	
	
}
