/*
 * Backs the history list with an in-memory list of JSON entries, filled through addEntry and
 * emptied through clear, and draws each entry as a row with a title, an end time and a call-type
 * label. Row views are inflated with the context given to setContext, so setContext must run
 * before the first getView. The methods that touch the list are synchronized on the adapter, and
 * none of them calls notifyDataSetChanged. The call-type column width is measured once in the
 * constructor from the three call-type labels, so every row uses the same width.
 */
package com.mellera.miroid.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellera.android.utils.DateFormatter;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends BaseAdapter {
	
    private final String TAG = "Miroid.HistoryAdapter";

	private Context context_;
	private ArrayList<JSONObject> jsonHistory_ = new ArrayList<JSONObject>();
	/**
	 * Width in pixels, computed once at construction and applied to every row's detail view.
	 */
	private int detailColumnWidth_ = 0;
	private MiroidApplication app_;
	
	public HistoryAdapter() {
		super();
		// The application instance must already exist, because calcDetailColumnWidth reads strings
		// and resources through it.
		app_ = MiroidApplication.getInstance();
		detailColumnWidth_ = calcDetailColumnWidth();
	}
	
	public void setContext( Context ctx ) {
		context_ = ctx;
	}
	
	public synchronized void addEntry(JSONObject entry) {
		jsonHistory_.add(entry);
	}
	
	/**
	 * Returns the number items which are in this adapter.
	 */
	@Override
	public synchronized int getCount() {
		return jsonHistory_.size();
	}

	/**
	 * Returns the history entry at the given position, or null if the position
	 * is out of range.
	 */
	@Override
	public synchronized Object getItem(int position) {
		// Out-of-range positions, whether negative or past the end, return null instead of
		// throwing.
		if( position >= jsonHistory_.size() || position < 0 )
			return null;
		return jsonHistory_.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public synchronized long getItemId(int position) {
		// Every row reports the id -1, so ids do not tell rows apart.
		return -1;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end yields null instead of a row.
		if( position >= jsonHistory_.size() )
			return null;
		
		RelativeLayout rowLayout;
		
		if (convertView == null) {
			// Inflate the view
			 rowLayout = (RelativeLayout) LayoutInflater.from(context_).inflate(R.layout.row_history, parent, false);
		} else {
			// Recycle existing view
			 rowLayout = (RelativeLayout) convertView;
		}
        
        TextView title = (TextView)rowLayout.findViewById( R.id.textview_row_history_title );
        TextView time = (TextView)rowLayout.findViewById( R.id.textview_row_history_time );
        TextView detail = (TextView)rowLayout.findViewById( R.id.textview_row_history_detail );
        
        try {
        	Resources res = rowLayout.getContext().getResources();
        	JSONObject entry = jsonHistory_.get(position);
        	String remote_party = entry.optString("remote_party");
        	
			// A linked contact's display name replaces remote_party whenever the contact key is
			// present.
			if ( entry.has("contact")) {
				remote_party = ContactsHandler.getDisplayNameFromContact( entry.optJSONObject("contact"));
			}

        	if( remote_party == null || remote_party.length() == 0 ) {
        		remote_party = MiroidApplication.getInstance().getString(R.string.history_row_unknown_remote_party);
        	}
        	
        	// The user's own domain is stripped. For example, 1234@ followed by that domain
        	// becomes 1234, while addresses on other domains are kept whole.
        	if( remote_party.endsWith("@" + app_.getMyDomain() )) {
        		remote_party = remote_party.substring(0, remote_party.indexOf('@'));
        	}
        	
        	String remotePartyDisplayName = entry.optString("remote_display_string", "");
        		
        	int color;
        	boolean is_guest = entry.optBoolean("is_guest", false);
        	// Guest titles have three cases. An empty display string gives remote party (Guest), a
        	// display string of guest in any case or padding gives only the localized guest word,
        	// and anything else gives display string (Guest).
        	if (is_guest) {
        		String localeGuest = app_.getString(R.string.guestcall_guest);
        		if( remotePartyDisplayName.equals("")) {
        			title.setText( remote_party + " (" + localeGuest + ")");
        		}
        		else {
        			if( remotePartyDisplayName.toLowerCase().trim().equals("guest")) {
        				title.setText(localeGuest);
        			}
        			else {
        				title.setText(remotePartyDisplayName + " (" + localeGuest + ")");
        			}
        		}
        		color = res.getColor(R.color.history_row_title_call_type_guest);
        	} else {
        		title.setText(remote_party);
        		color = res.getColor(android.R.color.black);
        	}
        	title.setTextColor( color );
        	
        	String strEndDate = entry.getString("end_date");
        	Date now = new Date();
        	Date endDate = DateFormatter.formatter_.parse(strEndDate + "-0000");
        	String text = "";
        	// Compares year, month and day of month in the default time zone. The same day shows
        	// only the time, and any other day shows the date.
        	if (now.getYear() == endDate.getYear() &&
        		now.getMonth() == endDate.getMonth() &&
        		now.getDate() == endDate.getDate()) {
        			text = DateFormatter.formatterTime_.format(endDate);
	        }else {
        			text = DateFormatter.formatterDate_.format(endDate);
	        }
        	time.setText(text);	
        	
         	String callType = entry.getString("call_type");
        	// The fixed width keeps the call-type column aligned across rows whatever label each
        	// row has.
        	detail.setWidth( detailColumnWidth_ );
         	if( callType.equalsIgnoreCase( "incoming" ) ) {
                detail.setText( R.string.history_row_call_type_incoming );
                color = res.getColor(R.color.history_row_call_type_incoming);
                detail.setTextColor( color );
         	}
         	else if( callType.equalsIgnoreCase( "outgoing" ) ) {
                detail.setText( R.string.history_row_call_type_outgoing );
                color = res.getColor(R.color.history_row_call_type_outgoing);
                detail.setTextColor( color );
         	}
         	else if( callType.equalsIgnoreCase( "missed" ) ) {
                detail.setText( R.string.history_row_call_type_missed );
                color = res.getColor(R.color.history_row_call_type_missed);
                detail.setTextColor( color );
         	}
         	else {
                detail.setText( "" );
         	}
        	
        } catch (JSONException ex) {
        	// A missing end_date or call_type yields a null row. A date parse failure still
        	// returns the row.
        	Log.d(TAG, "Error: " + ex.getMessage() );
        	return null;
        } catch (ParseException ex) {
        	Log.d(TAG, "Error: " + ex.getMessage() );
		}
        
        return rowLayout;
	}
	
	public synchronized void clear() {
		jsonHistory_.clear();
	}
	
	
	/**
	 * Measures the three call-type labels with a 12-pixel Paint, treats the widest pixel width as
	 * dp and adds 12. For example, a widest label of 40 px at density 2.0 gives 80 + 12 = 92
	 * pixels.
	 */
	public int calcDetailColumnWidth() {
		Paint p = new Paint();
		Rect bounds = new Rect();
		int maxWidth = 0;
		p.setTypeface(Typeface.DEFAULT);
		p.setTextSize(12);
		String text = app_.getString( R.string.history_row_call_type_incoming );
		p.getTextBounds(text, 0, text.length(), bounds);
		if( bounds.width() > maxWidth ) {
			maxWidth = bounds.width();
		}
        text = app_.getString( R.string.history_row_call_type_outgoing);
		p.getTextBounds(text, 0, text.length(), bounds);
		if( bounds.width() > maxWidth ) {
			maxWidth = bounds.width();
		}
        text = app_.getString( R.string.history_row_call_type_missed );
		p.getTextBounds(text, 0, text.length(), bounds);
		if( bounds.width() > maxWidth ) {
			maxWidth = bounds.width();
		}
        Resources r = app_.getResources();
		float result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				maxWidth, r.getDisplayMetrics());
		return (int)(result + 12);
	}

}
