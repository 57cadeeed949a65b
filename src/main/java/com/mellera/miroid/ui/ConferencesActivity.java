/*
 * Shows the conference (meeting) list from the adapter owned by the application's conferences
 * handler, and lets the user dial into a meeting by tapping it or pick an action from a long-press
 * menu: call, copy, edit or view, delete, add to calendar, or share by mail. onCreate registers
 * the activity with the shared application object and onDestroy clears that registration. The
 * lifecycle callbacks keep a foreground flag that other code can read. onResponse handles a
 * "getContacts" result and sets the empty-list text according to whether a search is running and
 * whether any meeting came back.
 */
package com.mellera.miroid.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.android.utils.Intents;
import com.mellera.android.utils.MenuListAdapter;
import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferencesActivity
extends ListActivity
implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener 
{

	private final String TAG = "Miroid.ConferencesActivity";
	/**
	 * Set true in onStart and onResume and false in onPause and onStop, so a screen that is paused
	 * but still visible reports false.
	 */
	private boolean isForeground_ = false;
	
	private MiroidApplication app_ ;
	private ConferencesHandler handler_;
	
	private ListView listView_;
	private TextView emptyText_;
	
	@Override 
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.conferences);
		
		app_ = MiroidApplication.getInstance();
		handler_ = app_.getConferencesHandler();
		listView_ = getListView();
		// The list shows the handler's adapter directly, so click positions index into that same
		// adapter.
		setListAdapter(handler_.getAdapter());
		
		listView_.setEmptyView(findViewById(R.id.conferences_scroll_empty_list));
		listView_.setOnItemLongClickListener(this);
		listView_.setClickable(false);
		// Makes this instance reachable through the application object until onDestroy sets it
		// back to null.
		app_.setConferencesActivity(this);
		// While this screen is shown, the volume keys adjust the ringer stream rather than media.
		setVolumeControlStream(AudioManager.STREAM_RING);
		emptyText_ = (TextView)findViewById(R.id.conferences_text_empty_list); 
		// Gives the initial empty-list text from the handler's search state; onResponse replaces
		// it when results arrive.
		if (handler_.isSearchInprogress())
		{
			emptyText_.setText(String.format(getString(R.string.conference_empty_search), handler_.getLastSearchString()));
		}
		else
		{
			emptyText_.setText(getString(R.string.conference_meeting_no_meetings));
		}
		
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		isForeground_ = true;
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		isForeground_ = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		isForeground_ = true;
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		isForeground_ = false;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		MiroidApplication.getInstance().setConferencesActivity(null);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		// An element may carry no JSON; the null check below skips such rows.
		JSONObject meeting = ((ConferencesAdapter.AdapterElement)handler_.getAdapter().getItem(position)).json; 
		if (meeting != null && meeting.optString("contactType").equals("MEETING"))
		{
			String dialString = meeting.optString("sip_id");
			// A meeting is full only when it has a positive limit, e.g. maxParticipants 10 with
			// participantsCount 10 is full, while maxParticipants 0 or missing is never full.
			boolean isFull	  = meeting.optInt("maxParticipants") > 0 ? 
								meeting.optInt("participantsCount") >= meeting.optInt("maxParticipants") : false;
			// A tap dials only when the meeting is not full, has a non-empty sip_id, and either no
			// conference is connected or call escalation is enabled; otherwise the tap does
			// nothing and shows nothing.
			if (!isFull && 
				dialString.length() > 0 && 
				(!handler_.isConferenceConnected() || handler_.isCallEscalationEnabled()))
				handler_.addParticipant(dialString, ContactsHandler.getDisplayNameFromContact(meeting));
		}
			
	}
	
	public boolean isForeground()
	{
		return isForeground_;
	}

	
	/**
	 * Only the "getContacts" command is handled; any other command leaves the empty-list text
	 * unchanged.
	 */
	public void onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse)
	{
		boolean hasContact = false;
		if(command.equals("getContacts")) 
		{
			JSONArray contacts = jsonResult.optJSONArray("contacts");
			if(contacts != null) 
			{
				// Stops at the first meeting entry, because one is enough to hide the empty-list
				// text.
				for(int i = 0; i < contacts.length(); i++) 
				{
					JSONObject contact = contacts.optJSONObject(i);
					if(contact != null) 
					{
						// Unlike the tap and long-press handlers, this check ignores case, so
						// "meeting" also counts.
						if(contact.optString("contactType").equalsIgnoreCase("MEETING"))
						{
							hasContact = true;
							break;
						}
					}
				} 
			}
			
			
			// The search message wins over the plain no-meetings message; each text change is
			// posted with runOnUiThread, so the view is only touched on the UI thread.
			if (handler_.isSearchInprogress() && !hasContact)
			{
				runOnUiThread(new Runnable () {
					public void run() 
					{
						emptyText_.setText(String.format(getString(R.string.conference_empty_search), handler_.getLastSearchString()));
					}
				});
			}
			else if (!hasContact)
			{
				runOnUiThread(new Runnable () {
					public void run() 
					{
						emptyText_.setText(getString(R.string.conference_meeting_no_meetings));
					}
				});
			}
			else
			{
				runOnUiThread(new Runnable () {
					public void run() 
					{
						// With at least one meeting present the empty text is cleared.
						emptyText_.setText("");
					}
				});
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) 
	{
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) 
	{
		try
		{
			final ConferencesAdapter.AdapterElement element = (ConferencesAdapter.AdapterElement) handler_.getAdapter().getItem(pos);
			final JSONObject meeting = element.json; 
			// getBoolean and getString throw when "readOnly" or "ownerID" is missing. The catch
			// below then logs it, shows no menu and returns false. A missing "maxParticipants"
			// means no limit, as for a tap.
			if (meeting != null && meeting.optString("contactType").equals("MEETING"))
			{
				// A meeting marked readOnly can only be viewed, unless the current user owns it.
				boolean editable = !meeting.getBoolean("readOnly");
				boolean isFull	  = meeting.optInt("maxParticipants") > 0 ? 
						meeting.optInt("participantsCount") >= meeting.optInt("maxParticipants") : false;
	
				final MenuListAdapter listAdapter = new MenuListAdapter(this);
				
				// Call is disabled for a full meeting. Unlike a tap, choosing it does not check
				// whether a conference is already connected.
				listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_call),!isFull));
				listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_copy), true));

				// An editable meeting owned by someone else is edited/deleted as a contact
				final boolean treatAsContact = editable && !meeting.getString("ownerID").equals(app_.getMyContactId());
				// The owner always gets edit and delete, even on a readOnly meeting. In both the
				// owner and the editable branches these items are disabled while the element is
				// active.
				if(meeting.getString("ownerID").equals(app_.getMyContactId())) 
				{
					listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_edit), !element.isActive()));
					listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_delete), !element.isActive()));
				} 
				else if(editable) 
				{
					listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_edit), !element.isActive()));
					listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_delete), !element.isActive()));
				}  
				else 
				{
					// A readOnly meeting owned by someone else gets only a view entry.
					listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_view), true));
				}
				listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.menu_add_to_calendar), true));
				listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.menu_share_mail), true));
				
				// The SIP id is the dialog title and is what both Call and Copy use; it is empty
				// when sip_id is missing.
				final String sipUri = meeting.optString("sip_id", "");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			   	builder.setTitle(sipUri);
				builder.setAdapter(listAdapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item) 
					{
						MenuListAdapter.MenuItemListAdapter menuItem = (MenuListAdapter.MenuItemListAdapter) listAdapter.getItem(item);
						// The chosen entry is found by comparing its label with each string
						// resource, so the order in which the menu rows were added does not
						// matter.
						if (menuItem.name.equals(getString(R.string.contactlist_row_menu_call)))
						{
							if(sipUri.length() > 0) 
							{
								handler_.addParticipant(sipUri, ContactsHandler.getDisplayNameFromContact(meeting));
							}
						}
						else if (menuItem.name.equals(getString(R.string.contactlist_row_menu_copy)))
						{
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							clipboard.setText(sipUri);
						}
						else if (menuItem.name.equals(getString(R.string.contactlist_row_menu_edit))||
								menuItem.name.equals(getString(R.string.contactlist_row_menu_view)))
						{
							Intent detailsIntent = new Intent(ConferencesActivity.this,DetailsActivity.class);
							// treatAsContact decides whether DetailsActivity receives "contact" or
							// "meeting" in the type extra, for both edit and view.
							if(treatAsContact) 
							{
								detailsIntent.putExtra("type", "contact");
							} 
							else 
							{
								detailsIntent.putExtra("type", "meeting");
							}
							
							if (menuItem.name.equals(getString(R.string.contactlist_row_menu_edit)))
								detailsIntent.setAction(Intent.ACTION_EDIT);
							else
								detailsIntent.setAction(Intent.ACTION_VIEW);
							
							// The whole meeting is passed as JSON text in the data extra.
							detailsIntent.putExtra("data", meeting.toString());
							startActivity(detailsIntent);
						}
						else if (menuItem.name.equals(getString(R.string.contactlist_row_menu_delete)))
						{
							// Delete goes through the contacts handler, using the meeting's id or
							// an empty string when it has none.
							if(treatAsContact) 
							{
								app_.getContactsHandler().deleteContact(meeting.optString("id", ""));
							} 
							else 
							{
								app_.getContactsHandler().deleteMeeting(meeting.optString("id", ""));
							}
						}
						else if(menuItem.name.equals(getString(R.string.menu_add_to_calendar)) ||
								menuItem.name.equals(getString(R.string.menu_share_mail)))
	
						{
							JSONObject coreSettings = app_.getCoreSettings();
							JSONObject clusterInboundPSTNCfg = coreSettings.optJSONObject("clusterInboundPSTNCfg");
							
							String url = meeting.optString("inviteURL","");
							if (url.isEmpty())
							{
								url = String.format("http://%s/%s", app_.getMyDomain(),meeting.opt("extension"));
							}
							// The dial-in number is empty when the core settings have no
							// clusterInboundPSTNCfg.
							String voice = (clusterInboundPSTNCfg != null) ? clusterInboundPSTNCfg.optString("primaryNumber") : "";
							String extension = meeting.optString("extension");
							String intNumber = coreSettings.optString("clusterInboundPSTNNumberListURL");
						            	
							// The PIN is included only for meetings the current user owns; for
							// others, null is passed to the calendar and mail helpers.
							String pin = null;
							if (meeting.optString("ownerID").equals(app_.getMyContactId()))
							{
								pin = meeting.optString("pin");
							}
							if (menuItem.name.equals(getString(R.string.menu_add_to_calendar)))
								Intents.addCalendarMeeting(ConferencesActivity.this,meeting.optString("name"),meeting.optString("description"), pin, url, voice, extension, intNumber);
							else
								Intents.inviteMeeting(ConferencesActivity.this,meeting.optString("name"),meeting.optString("description"), pin, url, voice, extension, intNumber);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// Returning true consumes the long press; the false result below is reached for
				// rows that are not meetings and after a JSON error.
				return true;
			}
		}
		catch (JSONException e)
		{
			// Only the exception message is logged; no dialog is shown.
			Log.e(TAG, "Error occurred handling long press event:" + e.getMessage());
		}
		return false;
	}


}
