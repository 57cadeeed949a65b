/*
 * Shows the call history list, whose adapter and data are owned by the application's history
 * handler. Taps and long presses on entries become calls, clipboard copies, new contacts or
 * deletions. onCreate registers this activity with both the handler and the application, and
 * onDestroy clears the application's reference. Lifecycle callbacks keep a foreground flag that is
 * readable through isForeground. Core responses to getHistory are posted to the UI thread with
 * runOnUiThread before they change the empty-list text.
 */
package com.mellera.miroid.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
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
import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.CoreResponseReceiver;
import com.mellera.miroid.HistoryHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends ListActivity implements AdapterView.OnItemLongClickListener, CoreResponseReceiver {
	
    private final String TAG = "Miroid.HistoryActivity";
  
  private HistoryHandler handler_;
  /**
   * Set true in onStart and onResume and false in onPause and onStop, so it reflects the most
   * recent of those callbacks.
   */
  private boolean isForeground_ = false;
  private ListView listView_;
  private TextView emptyText_;
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);
      
      setContentView(R.layout.history);
      
      listView_ = getListView();
      
      // The text view sits inside the scroll container that serves as the list's empty view. Only
      // its text changes here.
      emptyText_ = (TextView)findViewById( R.id.history_text_empty_list );
      listView_.setEmptyView(findViewById(R.id.history_scroll_empty_list));
      listView_.setOnItemLongClickListener( this );
      
      handler_ = MiroidApplication.getInstance().getHistoryHandler();
      handler_.setActivity( this );
      // The adapter belongs to the history handler, which fills it. This activity only displays
      // it.
      setListAdapter( handler_.getAdapter() );
      MiroidApplication.getInstance().setHistoryActivity( this );
      
      // If a search was already running when the activity was created, the no-results message with
      // the last search string is shown at once.
      if( handler_.isSearchInprogress() ) {
	      emptyText_.setText(String.format(getString(R.string.history_empty_search), handler_.getLastSearchString()));
      }
      
      // While this activity is in front, the volume keys adjust the ringer stream.
      setVolumeControlStream( AudioManager.STREAM_RING );
  }
  
  @Override
  public void onStart() {
	  super.onStart();
	  
	  isForeground_ = true;
  }
  
  @Override
  public void onPause() {
      super.onPause();

      isForeground_ = false;
  }
  
  @Override
  public void onResume() {
      super.onResume();

      isForeground_ = true;
  }
    
  @Override
  public void onStop() {
	  super.onStop();
	  
	  isForeground_ = false;
  }
  
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clearing the reference stops the application from holding a destroyed activity.
		MiroidApplication.getInstance().setHistoryActivity( null );
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		JSONObject entry = (JSONObject)handler_.getAdapter().getItem(position);
		
		String dialString = entry.optString("remote_party", "" );
		boolean isGuest = entry.optBoolean("is_guest", false );
		
		// Guest entries and entries without a remote party are never dialed from a tap.
		if( dialString.length() > 0 && isGuest == false) {
			
			ConferencesHandler conferencesHandler = MiroidApplication.getInstance().getConferencesHandler();
			// Dials only when no conference is connected, or when call escalation lets a
			// participant join the running one. The same string serves as both address and display
			// name.
			if( conferencesHandler.isConferenceConnected() == false || conferencesHandler.isCallEscalationEnabled() ) {
				conferencesHandler.addParticipant(dialString, dialString);
			}
		}
	}
  
  public boolean isForeground() {
	  return isForeground_;
  }

	/**
	 * Asks for confirmation and clears the history if the clear history menu
	 * item was selected.
	 * 
	 * @param item
	 *            the selected menu item
	 * @return true if the item was handled
	 */
	public boolean handleMenuClearHistory(final MenuItem item) {
		// Returns false for any other menu item, so the caller can keep dispatching it.
		boolean result = false;
		if (item.getItemId() == R.id.menu_history_clear) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
			builder.setMessage(getString(R.string.dialog_clear_history_confirmation_message));
			builder.setPositiveButton(getString(R.string.dialog_clear_history_confirmation_confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// History is deleted only after confirmation. The cancel button's null
							// listener just dismisses.
							handler_.deleteHistory();
						}
					});
			builder.setNegativeButton(getString(R.string.dialog_clear_history_confirmation_cancel), null);
			AlertDialog dlg = builder.create();
			dlg.show();
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {

		final JSONObject entry = (JSONObject)handler_.getAdapter().getItem(pos);
		final boolean isGuest = entry.optBoolean("is_guest", false );
		// Meeting entries get no "add to contacts" option, since the contact would be a meeting.
		boolean isMeeting = false;
		JSONObject contact = entry.optJSONObject("contact");
		if (contact != null) {
			isMeeting = contact.optString("contactType").equals("MEETING");
		}
		final String dialString = entry.optString("remote_party", "" );

		// The menu depends on the entry. A guest gets only Delete, a non-guest meeting gets Call,
		// Copy and Delete, and any other entry gets all four.
		final MenuListAdapter listAdapter = new MenuListAdapter(this);
		if( !isGuest ) {
			listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.dialog_longclick_history_call), true));
			listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.dialog_longclick_history_copy), true));
			if (!isMeeting) {
				listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.dialog_longclick_history_addtocontacts), true));
			}
		}
		listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.dialog_longclick_history_delete),true));

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dialString);
		builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// The action is chosen by comparing the chosen label with the string resources, so
		    	// the four labels must stay distinct.
		    	MenuListAdapter.MenuItemListAdapter menuItem = (MenuListAdapter.MenuItemListAdapter)listAdapter.getItem(item);
		    	if( menuItem.name.equals(getString(R.string.dialog_longclick_history_call))) {
		    		if( dialString.length() > 0 ) {
		    			// Unlike a plain tap, this call does not check whether a conference is
		    			// already connected.
		    			MiroidApplication.getInstance().getConferencesHandler().addParticipant(dialString, dialString);
		    		}
		    	}
		    	else if( menuItem.name.equals(getString(R.string.dialog_longclick_history_copy))) {
		    		// This is the text-only ClipboardManager from android.text, so setText puts
		    		// plain text on the clipboard.
		    		ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		    		clipboard.setText(dialString);
		    	}
				else if( menuItem.name.equals(getString(R.string.dialog_longclick_history_addtocontacts))) {
					try {
						// Opens the details screen in edit mode with a new contact whose name and
						// sip_id are both the dial string.
						Intent intent = new Intent(HistoryActivity.this, DetailsActivity.class );
						intent.putExtra("type", "contact");
						intent.setAction(Intent.ACTION_EDIT);
						JSONObject contact = new JSONObject();
						contact.put("name", dialString );
						contact.put("sip_id", dialString );
						intent.putExtra("data", contact.toString() );
						startActivity( intent );
					} catch (JSONException ex) {
						Log.d(TAG, "Error: " + ex.getMessage() );
					}
		    	}
				else if( menuItem.name.equals(getString(R.string.dialog_longclick_history_delete))) {
					// The entry's id selects what to delete. optString yields an empty string if
					// the entry has no id.
					handler_.deleteHistoryEntry( entry.optString("id") );
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();

		return true;
	}
	
	@Override
	public boolean onResponse(String command, int seqNum, final JSONObject jsonResult, String rawResponse) {

		// Only getHistory responses matter. During a search, a missing or empty history array
		// shows the no-results message, and a non-empty result leaves the text as it is.
		if( handler_.isSearchInprogress() && command.equals("getHistory") ) {
			JSONArray history = jsonResult.optJSONArray("history");
			if( history == null || history.length() == 0 ) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
				        emptyText_.setText(String.format(getString(R.string.history_empty_search), handler_.getLastSearchString()));
					}
				});
			}
		}
		else if( command.equals("getHistory") ){
			// Outside a search, any getHistory response clears the empty-list text.
			runOnUiThread(new Runnable() {
				@Override public void run() {
			        emptyText_.setText("");
				}
			});			
		}
		
		// Returns true for every command, handled or not.
		return true;
	}
}
