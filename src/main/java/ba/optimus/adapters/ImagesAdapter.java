/*
 * Shows rows from a database cursor. Each row displays a time, a type label chosen from option_id
 * and the document id, and its avatar view carries an image request URL. newView inflates
 * lit_image, looks up the column indexes and attaches the listeners; bindView fills the holder
 * from the cursor's current row. A click opens DocumentActivity with the row's _id. A long press
 * on a row whose document_id is negative loads that document through DL_Documents, sets its
 * DocumentID to 0 and saves it.
 */
package ba.optimus.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ba.optimus.R;
import ba.optimus.activities.documents.DocumentActivity;
import ba.optimus.data.DL_Documents;
import ba.optimus.helpers.ViewHolder;
import ba.optimus.helpers.optimus;
import ba.optimus.models.Document;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;

public class ImagesAdapter extends CursorAdapter  {
	/**
	 * Cursor column indexes, found in newView and reused by bindView. They assume later cursors
	 * have the same column layout.
	 */
	private int 				  m_id,mDocumentID,mOptionID,mItemID,mDt;
	LayoutInflater 			      mInflater;	
	private          Context                  mContext;
	/**
	 * Formats the dt column, read as epoch milliseconds.
	 */
	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	/**
	 * CursorAdapter calls newView for each freshly created row and bindView for every displayed
	 * row.
	 */
	public ImagesAdapter(Context context, Cursor c,Fragment fragment) { 
		super(context, c);
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View rowView;
	    rowView = mInflater.inflate(R.layout.lit_image,parent,false);
        try
		{ 
        	// The indexes are looked up only while m_id is still 0, which is normally just for the
        	// first inflated row.
        	if (m_id == 0)
        		{
				m_id          	   = cursor.getColumnIndex("_id");
				mDocumentID		   = cursor.getColumnIndex("document_id");
				mOptionID		   = cursor.getColumnIndex("option_id");
				mItemID		   = cursor.getColumnIndex("item_id");
				mDt			   = cursor.getColumnIndex("dt");
				int mSync		   = cursor.getColumnIndex("sync");
        		}
            ViewHolder viewHolder  = new ViewHolder();
            viewHolder.lit_sub_text = (TextView)       rowView.findViewById(R.id.lit_sub_text);
            viewHolder.lit_sup_text = (TextView)       rowView.findViewById(R.id.lit_sup_text);
            viewHolder.lit_text     = (TextView)       rowView.findViewById(R.id.lit_text);
            viewHolder.lit_total    = (TextView)       rowView.findViewById(R.id.lit_total);
            viewHolder.lit_sub_total= (TextView)       rowView.findViewById(R.id.lit_sub_total);
            viewHolder.lit_sup_total= (TextView)       rowView.findViewById(R.id.lit_sup_total);
            viewHolder.lit_avatar   = (TextView)       rowView.findViewById(R.id.lit_avatar);
            viewHolder.img          = (ImageView)      rowView.findViewById(R.id.lit_img);
            

            viewHolder.lit_text.setMaxLines(1);
            viewHolder.lit_text.setSingleLine(true);
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                   try
					{ 
                	   // _id is read from the holder when clicked, so it is the value bindView
                	   // last wrote for this view.
                	   ViewHolder vh    = (ViewHolder) v.getTag();
                	   Intent nextScreen = new Intent(mContext, DocumentActivity.class);
  		               nextScreen.putExtra("_id", vh._id);
  		               mContext.startActivity(nextScreen);
					}
                   catch (Exception e)
            		{optimus.AddError("ImagesAdapter Item click", e.getMessage(),e);}

                }
            });
            rowView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    try
                    {
                    	ViewHolder vh    = (ViewHolder) v.getTag();
                        // Only rows with a negative document_id are changed; for any other row the
                        // long press does nothing.
                        if(vh.ID < 0)
                        { 
                        	
                        	Document document = DL_Documents.GET(vh._id);
                			document.DocumentID  = 0;
                        	// Writes the loaded document back with its DocumentID now 0.
                        	DL_Documents.AddOrUpdate(document);
                        }

                    }
                    catch (Exception e)
                    {
                        optimus.AddError("ImagesAdapter Item long click", e.getMessage(),e);
                        return false;
                    }


                    // Both paths return false, so the long press is never reported as consumed.
                    return false;
                }
            });

			// Hides the top-right total and the avatar. The avatar still holds the image request
			// object that bindView sets as its tag.
			viewHolder.lit_sup_total.setVisibility(View.GONE);
			viewHolder.lit_avatar.setVisibility(View.GONE);
            rowView.setTag(viewHolder);

		}
		catch(Exception ex)
		{ 
			// The failure is logged and the inflated row is still returned.
			optimus.AddError("ImagesAdapter newView",ex.getMessage(),ex);
		}

		return rowView;
	}

	public void bindView(View view, Context context, Cursor cursor)  {
        ViewHolder viewHolder;
		try
		{ 
            viewHolder = (ViewHolder) view.getTag();
            viewHolder._id = cursor.getLong(m_id);
            viewHolder.ID = cursor.getLong(mDocumentID);
            viewHolder.lit_sup_text.setText(df.format(cursor.getLong(mDt)));
            // Clears the picture and its tag, so a recycled row does not keep showing its previous
            // row's image.
            viewHolder.img.setTag(null);
            viewHolder.img.setImageBitmap(null);

			String strOptionName = "";
			// Maps option_id to a label: for example, 4 gives txtImage and 72 gives
			// txtTransferBill. Any value not listed leaves the label empty.
			switch (cursor.getInt(mOptionID)) {
			case -1:
				strOptionName = context.getString(R.string.txtDocument);
				break;
			case 2:
				strOptionName = context.getString(R.string.txtDocument_Noted);
				break;
			case 4:
				strOptionName = context.getString(R.string.txtImage);
				break;
			case 9:
				strOptionName = context.getString(R.string.txtResourceImage);
				break;
			case 72:
				strOptionName = context.getString(R.string.txtTransferBill);
				break;
			}

			viewHolder.lit_total.setText(strOptionName);
			viewHolder.lit_text.setText(""); 
            viewHolder.lit_sub_text.setText("");
            viewHolder.lit_sub_total.setText(cursor.getString(mDocumentID));
            
			ObjectNode   object = JsonNodeFactory.instance.objectNode();
			object.put("_id",viewHolder._id);
			// Embeds the document id, item_id and option_id in a JSON param, with height 256 and
			// width 0. For example, ids 15, 3 and 4 give
			// GET?param={"id":15,"item_id":3,"option_id":4,"h":256,"w":0,"transparent":true} after
			// the base URL.
			object.put("url", optimus.URL_Image + "GET?param={\"id\":" + viewHolder.ID + ",\"item_id\":" + cursor.getString(mItemID) + ",\"option_id\":" + cursor.getString(mOptionID) + ",\"h\":256,\"w\":0,\"transparent\":true}");
			// Stores the cursor position in the holder next to the request object.
			viewHolder.position = cursor.getPosition();
            viewHolder.lit_avatar.setTag(object);
		}
		catch(Exception ex) 
		{ 
			optimus.AddError("ImagesAdapter bindView",ex.getMessage(),ex);
		}
	}
}
