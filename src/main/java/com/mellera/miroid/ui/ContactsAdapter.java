/*
 * Holds an in-memory list of contact JSON objects and renders each one as a row with a title and a
 * presence icon. The mutators (add, update, delete, clear) and the adapter reads all synchronize
 * on the adapter. None of them calls notifyDataSetChanged, so refreshing the list is up to the
 * caller. Rows are inflated with the activity passed to setActivity, so that activity must be set
 * before getView runs.
 */
package com.mellera.miroid.ui;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAdapter extends BaseAdapter
{
	private final String TAG = "Miroid.ContactsAdapter";
	/**
	 * List positions are indexes into this list, in insertion order.
	 */
	private ArrayList<JSONObject> jsonContacts_ = new ArrayList<JSONObject>();
	private ContactListActivity activity_ = null;
	private MiroidApplication app_ = null;
	private View.OnClickListener onClickListener_ = null;
	
	public ContactsAdapter(MiroidApplication app)
	{
		app_ = app;

		// Reads the contact from the clicked view's tag. A missing readOnly defaults to true,
		// which opens the details in view mode.
		onClickListener_ = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				JSONObject json = (JSONObject)(v.getTag());
				
				Intent intent = new Intent(app_.getMainActivity(), DetailsActivity.class);
				intent.putExtra("type", "contact");
				intent.putExtra("data", json.toString());
				if (json.optBoolean("readOnly", true))
					intent.setAction(Intent.ACTION_VIEW);
				else
					intent.setAction(Intent.ACTION_EDIT);
				app_.getMainActivity().startActivity(intent);
			}
		};
	}
	
	public void setActivity(ContactListActivity activity)
	{
		activity_ = activity;
	}
	
	/**
	 * No duplicate check: adding two objects with the same id produces two rows.
	 */
	public synchronized void addContact(JSONObject obj)
	{
		jsonContacts_.add(obj);
	}

	//Using brute force for now: Can optimise later.
	public synchronized void updateContact(JSONObject obj)
	{
		// Linear scan by integer id. The first match is replaced at the same index so its row
		// keeps its position; if nothing matches, obj is not added. An entry without an int id
		// only logs and the scan continues.
		for (int i = 0; i < jsonContacts_.size(); i++)
		{
			JSONObject jsonContact = jsonContacts_.get(i);
			try
			{
				if (jsonContact.getInt("id") == obj.getInt("id"))
				{
					jsonContacts_.remove(i);
					jsonContacts_.add(i, obj);
					break;
				}
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "Error: "+ex.getMessage());
			}
		}
	}
	
	
	//Using brute force for now: Can optimise later.
	public synchronized void deleteContact(JSONObject obj)
	{
		for (int i = 0; i < jsonContacts_.size(); i++)
		{
			JSONObject jsonContact = jsonContacts_.get(i);
			try
			{
				// Removes only the first entry whose id matches. If obj has no int id, every
				// comparison throws and is logged, and nothing is removed.
				if (jsonContact.getInt("id") == obj.getInt("id"))
				{
					jsonContacts_.remove(i);
					break;
				}
			}
			catch (JSONException ex)
			{
				Log.e(TAG, "Error: "+ex.getMessage());
			}
		}
	}
	
	
	@Override
	public synchronized int getCount()
	{
		return jsonContacts_.size();
	}

	@Override
	public synchronized Object getItem(int position)
	{
		// Out-of-range positions return null rather than throwing, and ContactListActivity checks
		// for that null.
		if(position < jsonContacts_.size() && position >= 0)
			return jsonContacts_.get(position);
		else
			return null;
	}

	@Override
	public synchronized long getItemId(int position) 
	{
		// Rows have no stable ids; every position reports -1.
		return -1;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) 
	{
		LinearLayout linearLayout;
		
		// Guards against a position that is past the end after the list has shrunk.
		if(position >= jsonContacts_.size())
			return null;
		
		if (convertView == null)
		{
			// Inflates with activity_ as the context, so setActivity must already have been called
			// with a non-null activity.
			linearLayout = (LinearLayout)(LayoutInflater.from(activity_).inflate(R.layout.row_contact, parent, false));
		}
		else
		{
			linearLayout = (LinearLayout)convertView;
		}
		
		ImageView presenceImageView = (ImageView)linearLayout.findViewById(R.id.imageview_row_contact_presence);
		TextView titleTextView = (TextView)linearLayout.findViewById(R.id.textview_row_contact_title);
		TextView sipURITextView = (TextView)linearLayout.findViewById(R.id.textview_row_contact_sip_uri);
		
		try
		{
			JSONObject jsonContact = jsonContacts_.get(position);
			
			// Falls back to sip_id when the display name is null or empty. If sip_id is also
			// missing, getString throws and the catch blanks the title.
			String displayName = ContactsHandler.getDisplayNameFromContact(jsonContact);
			if (displayName != null && displayName.length() > 0)
			{
				titleTextView.setText(displayName);
			}
			else
			{
				titleTextView.setText(jsonContact.getString("sip_id"));
			}
			
			titleTextView.setPadding(2, 2, 2, 2);
			
			// The separate SIP URI line is always hidden in the current row layout.
			sipURITextView.setVisibility(View.GONE);
			
			linearLayout.setPadding(20, 20, 20, 20);
			
			if (app_.isPresenceEnabled())
			{
				presenceImageView.setVisibility(View.VISIBLE);
				
				String presenceStatus = jsonContact.optString("presenceStatus", "UNKNOWN");
				// Later setImageResource calls override earlier ones: external endpoint overrides
				// the status icon, and idle overrides both. For example, AVAILABLE with isIdle
				// true shows the idle icon.
				if (presenceStatus.equals("UNKNOWN"))
					presenceImageView.setImageResource(R.drawable.presence_icon_unknown);
				else if (presenceStatus.equals("AVAILABLE"))
					presenceImageView.setImageResource(R.drawable.presence_icon_available);
				else if (presenceStatus.equals("NOT_AVAILABLE"))
					presenceImageView.setImageResource(R.drawable.presence_icon_not_available);
					
				boolean isExternalEndpoint = jsonContact.optBoolean("isExternalEndpoint");
				if (isExternalEndpoint)
					presenceImageView.setImageResource(R.drawable.presence_icon_external_endpoint);
				
				boolean isIdle = jsonContact.optBoolean("isIdle");
				if (isIdle)
					presenceImageView.setImageResource(R.drawable.presence_icon_idle);
			}
			else
			{
				presenceImageView.setVisibility(View.GONE);
			}
		}
		catch(JSONException ex)
		{
			Log.d(TAG, "Error: "+ex.getMessage());
			titleTextView.setText("");
		}
		
		return linearLayout;
	}

	public synchronized void clear() 
	{
		jsonContacts_.clear();
	}
}
