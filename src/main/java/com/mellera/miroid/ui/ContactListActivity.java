/*
 * Shows the contact list kept by the application's contacts handler, adds a contact to the
 * conference on tap, and opens a per-contact action dialog on long press with call, copy, chat,
 * view or edit, and delete rows. onCreate binds the handler's shared adapter to the list and
 * registers this activity with both the handler and the application, and onDestroy clears those
 * registrations. The lifecycle callbacks maintain a foreground flag that isForeground reports.
 * onResponse reacts to getContacts replies by setting or clearing the empty-list message, posting
 * each change through runOnUiThread.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellera.android.utils.MenuListAdapter;
import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListActivity extends ListActivity implements AdapterView.OnItemLongClickListener,
		CoreResponseReceiver
{
	private final String TAG = "Miroid.ContactListActivity";

	private ContactsHandler handler_;
	private MiroidApplication app_;
    /**
     * Set true in onStart and onResume and false in onPause and onStop, so it is true while the
     * activity is started or resumed.
     */
    private boolean isForeground_ = false;
    private ListView listView_;
    private TextView emptyText_;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.contactlist);
		emptyText_ = (TextView)(findViewById(R.id.contactlist_text_empty_list));
		listView_ = getListView();
		listView_.setOnItemLongClickListener(this);
        // The list shows this scroll view instead of rows whenever the adapter reports zero items.
        listView_.setEmptyView(findViewById(R.id.contactlist_scroll_empty_list));

		registerForContextMenu(listView_);
		
		app_ = MiroidApplication.getInstance();
		handler_ = app_.getContactsHandler();
		// The handler keeps a reference to this activity, and onDestroy clears it only while the
		// application still points at this instance.
		handler_.setActivity(this);
		
		// The adapter belongs to the handler, so its rows survive when this activity is recreated.
		setListAdapter(handler_.getAdapter());
		
		MiroidApplication.getInstance().setContactListActivity(this);
		
		// When the activity is recreated during a search, this restores the same no-results text
		// that onResponse sets.
		if (handler_.isSearchInprogress())
			emptyText_.setText(String.format(getString(R.string.contactlist_empty_search), handler_.getLastSearchString()));
		
		// Hardware volume keys adjust the ring stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_RING);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isForeground_ = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		isForeground_ = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		isForeground_ = true;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		isForeground_ = false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A newer contact list may have registered already; its registration stays.
		if (app_.getContactListActivity() == this)
			handler_.setActivity(null);
		MiroidApplication.getInstance().setContactListActivity(null);
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int pos, long id)
    {
        super.onListItemClick(l, v, pos, id);

      	// getItem returns null for an out-of-range position, which is why the result is checked.
      	JSONObject obj = (JSONObject)handler_.getAdapter().getItem(pos);
      	if (obj != null)
      	{
      		// optString gives an empty string when sip_id is absent, so tapping a contact without
      		// a SIP id does nothing.
      		String dialString = obj.optString("sip_id");
      		if (dialString.length() > 0)
      		{
      			ConferencesHandler conferencesHandler = app_.getConferencesHandler();
      			
    			// A contact is added only when no conference is connected or call escalation is
    			// enabled; a tap during a connected call without escalation is ignored.
    			if (!conferencesHandler.isConferenceConnected() || (conferencesHandler.isCallEscalationEnabled() == true))
    				conferencesHandler.addParticipant(dialString, ContactsHandler.getDisplayNameFromContact(obj));
      		}
      	}
    }
    
	public boolean isForeground()
	{
		return isForeground_;
	}
	
	/**
	 * Returns true only for the add item and opens DetailsActivity in edit mode with type contact
	 * and no data extra.
	 */
	public boolean handleMenuContactListAdd(MenuItem item)
	{
		boolean bHandled = false;
		
		if(item.getItemId() == R.id.menu_contactlist_add)
		{
			Intent intent = new Intent(this, DetailsActivity.class);
			intent.putExtra("type", "contact");
			intent.setAction(Intent.ACTION_EDIT);
			startActivity(intent);
			bHandled = true;
		}
		
		return bHandled;
	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
	{
		try
		{
			final JSONObject contact = (JSONObject) handler_.getAdapter().getItem(pos);
			
			// getBoolean throws when readOnly is missing or not a boolean; the catch below logs
			// it, and the method returns false without showing a dialog.
			boolean readOnly = contact.getBoolean("readOnly");
			// A missing presenceStatus counts as UNKNOWN, so the chat row is enabled only for
			// contacts that are AVAILABLE and also support instant messages.
			boolean isAvailable = contact.optString("presenceStatus", "UNKNOWN").equals("AVAILABLE");
			boolean supportIM = contact.optBoolean("supportsInstantMsg", false);
				
			final MenuListAdapter listAdapter = new MenuListAdapter(this);
			
			listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_call), true));
			listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_copy), true));
			
			if (app_.isChatEnabled())
				listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_chat), supportIM && isAvailable));
			
			// An editable contact with chat enabled gets five rows: Call, Copy, Chat, Edit,
			// Delete. A read-only contact with chat disabled gets three: Call, Copy, View.
			if (readOnly)
				listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_view), true));

			else
			{
				listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_edit), true));
				listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.contactlist_row_menu_delete), true));
			}
			
			// For id 42 this yields "contact:42", which is used as the chat participant key.
			final String contactUri = "contact:"+contact.optString("id", "");
			
	        final String sipUri = contact.optString("sip_id", "");
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(sipUri);
	        
	        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener()
	        {
	            @Override
				public void onClick(DialogInterface dialog, int item)
	            {
	            	MenuListAdapter.MenuItemListAdapter menuItem = (MenuListAdapter.MenuItemListAdapter)(listAdapter.getItem(item));
	            	
	            	// Rows are matched by their localized name rather than by position, because
	            	// which rows exist depends on readOnly and the chat setting.
	            	if(menuItem.name.equals(getString(R.string.contactlist_row_menu_call)))
	            	{
	            		if (sipUri.length() > 0)
	            			app_.getConferencesHandler().addParticipant(sipUri, ContactsHandler.getDisplayNameFromContact(contact));
	            	}
	            	else if(menuItem.name.equals(getString(R.string.contactlist_row_menu_copy)))
	            	{
	                    // Copies the SIP id as plain text, including an empty string when the
	                    // contact has none.
	                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	                    clipboard.setText(sipUri);
	            	}
	            	else if(menuItem.name.equals(getString(R.string.contactlist_row_menu_chat)))
	            	{
	            		app_.getChatsHandler().startChatWith(new ChatParticipant(contactUri, ContactsHandler.getDisplayNameFromContact(contact)));
	            		app_.showChatMessage(contactUri);
	            	}
	            	else if(menuItem.name.equals(getString(R.string.contactlist_row_menu_edit)) ||
	            			menuItem.name.equals(getString(R.string.contactlist_row_menu_view)))
	            	{
		                Intent intent = new Intent(ContactListActivity.this, DetailsActivity.class);
		                intent.putExtra("type", "contact");
		                // The whole contact is passed as its JSON string in the data extra.
		                intent.putExtra("data", contact.toString());
		                if (menuItem.name.equals(getString(R.string.contactlist_row_menu_edit)))
		                	intent.setAction(Intent.ACTION_EDIT);
		                else
		                	intent.setAction(Intent.ACTION_VIEW);
		                
		                startActivity(intent);
	            	}
	            	else if(menuItem.name.equals(getString(R.string.contactlist_row_menu_delete)))
	            	{
	            		// Deletion is requested by the contact's id string, which is empty when
	            		// the id is absent.
	            		handler_.deleteContact(contact.optString("id", ""));
	            	}
	            }
	        });
	        
	        AlertDialog alert = builder.create();
	        alert.show();
	        
			// Returning true consumes the long press, so onListItemClick does not also fire for
			// it.
			return  true;
		}
		catch(JSONException ex)
		{
			Log.e(TAG, "Error occurred handling long press event:" + ex.getMessage());
		}
		return false;
	}

	@Override
	public boolean onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) 
	{
		// During a search, a getContacts reply controls whether the no-results message is shown.
		if (handler_.isSearchInprogress() && command.equals("getContacts"))
		{
			JSONArray jsonContacts = jsonResult.optJSONArray("contacts");
	
			boolean bLocalContactFound = false;
			
			if (jsonContacts != null)
			{
				
				for (int i = 0; i < jsonContacts.length(); i++)
				{
					JSONObject contact = jsonContacts.optJSONObject(i);
					if (contact != null)
					{
						// Only STANDARD contacts count as matches; a reply containing only other
						// contact types still shows the no-results text.
						if (contact.optString("contactType").equalsIgnoreCase("STANDARD"))
						{
							bLocalContactFound = true;
							break;
						}
					}
				}
			}
			
			// When a STANDARD contact is found, the current text is left unchanged.
			if (bLocalContactFound == false)
			{
				// The text change is posted with runOnUiThread so the TextView is only updated on
				// the UI thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						emptyText_.setText(String.format(getString(R.string.contactlist_empty_search), handler_.getLastSearchString()));
					}
				});	
			}
				
		}
		else if (command.equals("getContacts"))
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					// Outside a search, a getContacts reply clears the text so no stale search
					// message remains.
					emptyText_.setText("");
				}
			});
		}
		
		// Returns true for every command, including ones this activity ignores.
		return true;
	}

}
