/*
 * Shows the list of active chats and, on a second page of a two-child ViewSwitcher, the messages
 * of one chat, sliding horizontally between them. Tapping a row or choosing open in the long-press
 * menu shows that chat, and the back button returns to the list. Text entered in the editor is
 * sent through ChatsHandler, and the call button starts, extends or drops a call depending on line
 * and conference state. Which page is shown, the current chat and the unsent draft are written to
 * GuiStatusStore in onDestroy and read back in onCreate. The activity registers itself with the
 * application so that syncGui can be called to refresh the call button.
 */
package com.mellera.miroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.mellera.android.utils.MenuListAdapter;
import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.ChatsHandler.Chat;
import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.EndpointHandler;
import com.mellera.miroid.LineHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.MiroidApplication.Status;
import com.mellera.miroid.R;

import org.json.JSONObject;

/**
 * Implementing the three listener interfaces lets the chat list's clicks and long clicks and the
 * message editor's actions all arrive at this instance.
 */
public class ChatsActivity extends Activity
implements AdapterView.OnItemLongClickListener,
           AdapterView.OnItemClickListener,
           TextView.OnEditorActionListener
{
    
    
    private final String TAG = "Miroid.ChatListActivity";
    
    private MiroidApplication app_;
    
    private ChatsHandler handler_;

    private EditText messageEditBox_;
    
    
    /**
     * Child 0 is the chat list layout and child 1 the message list layout; showChatMessages and
     * showChatList compare getDisplayedChild against these indexes.
     */
    private ViewSwitcher viewSwitcher_;
    
    private ListView chatsListView_;

    private ListView chatMessagesListView_;
    
    
    /**
     * Deltas are fractions of the view's own width. For list to chat, the incoming view moves from
     * 1 (one width to the right) to 0 while the outgoing one moves from 0 to -1, so the chat
     * slides in from the right; the reverse pair mirrors this.
     */
    private Animation inAnimChatListToChat_;
    
    private Animation outAnimChatListToChat_;
    
    private Animation inAnimChatToChatList_;
    
    private Animation outAnimChatToChatList_;
    
    /**
     * Duration in milliseconds applied to every translation built by buildTranslationAnimation.
     */
    private final int animationDur_ = 250;
    
    /**
     * Null while the list is shown; isShowChat, syncGui and updateChatParticipantStatus depend on
     * it.
     */
    private ChatsHandler.Chat currentChat_;
    
    /**
     * Set by both onStart and onResume and cleared by both onPause and onStop, so a paused but
     * still visible activity reports not in foreground.
     */
    private boolean isForeground_ = false;

    private boolean showingChatList_ = true;
    
    private LinearLayout messageLayout_;
	private ImageButton callButton_;
	private TextView textOffline_;

    
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        app_ = MiroidApplication.getInstance();
        handler_ = MiroidApplication.getInstance().getChatsHandler();
        
        // The animations must exist before the restore step below, since showChatMessages and
        // showChatList assign them to the switcher.
        inAnimChatListToChat_ = buildTranslationAnimation(1f, 0f);
        outAnimChatListToChat_ = buildTranslationAnimation(0f, -1f);
        
        inAnimChatToChatList_ = buildTranslationAnimation(-1f, 0f);
        outAnimChatToChatList_ = buildTranslationAnimation(0f, 1f);
        
        viewSwitcher_ = new ViewSwitcher(this);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        
        // The order of the two addView calls fixes the child indexes 0 (list) and 1 (messages).
        View v = inflater.inflate(R.layout.chatlist, null);
        chatsListView_ = (ListView) v.findViewById(R.id.chatlist_list);
        chatsListView_.setOnItemLongClickListener(this);
        chatsListView_.setOnItemClickListener(this);
        chatsListView_.setAdapter(handler_.getChatListAdapter());
        viewSwitcher_.addView(v);
        
        v = inflater.inflate(R.layout.chatmessagelist, null);
        viewSwitcher_.addView(v);
        chatMessagesListView_ = (ListView) v.findViewById(R.id.chatmessagelist_list);
        // Makes the message list behave like a transcript: rows stack from the bottom and new
        // messages always scroll into view.
        chatMessagesListView_.setDividerHeight(0);  
        chatMessagesListView_.setChoiceMode(ListView.CHOICE_MODE_NONE);
        chatMessagesListView_.setStackFromBottom(true);
        chatMessagesListView_.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        
        // The findViewById calls below search the content view, so the switcher must be set as
        // content first; these ids live in the message layout.
        setContentView(viewSwitcher_);
        
        

        
        messageEditBox_ = (EditText) findViewById(R.id.chatmessagelist_edittext_message);
        messageEditBox_.setOnEditorActionListener(this);
        
        messageLayout_ = (LinearLayout) findViewById(R.id.chatmessagelist_layout_message);

        textOffline_ = (TextView) findViewById(R.id.chatmessagelist_text_offline);

        ImageButton backButton = (ImageButton) v.findViewById(R.id.chatmessagelist_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Switches back to the list, then hides the soft keyboard tied to the message
                // editor.
                showChatList();     
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageEditBox_.getWindowToken(), 0);
            }
        });
        
        
        callButton_ = (ImageButton) findViewById(R.id.chatmessagelist_imagebutton_call);
        callButton_.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                ConferencesHandler conf = app_.getConferencesHandler();
                LineHandler line = app_.getLineHandler();
                
                // currentChat_ is set by showChatMessages, which also brings the page holding this
                // button to the front.
                String dialString = currentChat_.getDialString();



    			// A free line starts a call by adding the dial string as participant when it is
    			// not empty. On a busy line the number is added only if conferencing, call
    			// escalation and a connected conference all hold; otherwise the click drops the
    			// call, matching the plus or drop icon chosen in syncGui.
    			if(line.getStatus() ==  LineHandler.LineStatus.FREE){
    				if(!dialString.isEmpty()){
    					conf.addParticipant(dialString, dialString);
    				}
    			}
    			else{
    				if(app_.isConferencingEnabled() && app_.getConferencesHandler().isCallEscalationEnabled() && app_.getConferencesHandler().isConferenceConnected()){
        				if(dialString.length() > 0){
                			conf.addParticipant(dialString,  dialString);
        				}
    				}
    				else{
    					conf.drop();
    				}
    			}
    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(messageEditBox_.getWindowToken(), 0);
            }
        });



        
        final GuiStatusStore store = app_.getGuiStatusStore();
        showingChatList_ = store.chatsActivity_showingChatList;
        
        // The message page is restored only when it was showing at destruction and a chat was
        // stored; otherwise the list is shown.
        if(!showingChatList_ && store.chatsActivity_chatMessages_chat != null){
            showChatMessages(store.chatsActivity_chatMessages_chat);
            messageEditBox_.setText(store.chatsActivity_chatMessages_editingMessage);
            
            
        }
        else{
            showChatList();
        }

		
        // Lets the application reach this activity; the reference is cleared again in onDestroy.
        app_.setChatsActivity(this);
        app_.notifyChatActivityCreated();
        
        // The empty view is attached after the content is set so that findViewById can find it.
        chatsListView_.setEmptyView(findViewById(R.id.chatlist_scroll_empty_list));
        
        Log.d(TAG, "Created ChatsActivity.");
    }
    
    
    
    @Override
    public void onStart(){
        super.onStart();
        isForeground_ = true;
    }
    
    
    
    @Override
    public void onPause(){
        super.onPause();
        isForeground_ = false;
    }
    
    
    
    @Override
    public void onResume(){
        super.onResume();
        isForeground_ = true;
    }
    
    
    
    @Override
    public void onStop(){
        super.onStop();
        isForeground_ = false;
    }
    
    
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        
        // Draft and chat are stored only when the message page is showing; when the list was
        // showing, stale values may remain, but onCreate ignores them because the stored flag is
        // true.
        final GuiStatusStore store = app_.getGuiStatusStore();
        store.chatsActivity_showingChatList = showingChatList_;
        if(!showingChatList_){
            final EditText editMsg = (EditText) findViewById(R.id.chatmessagelist_edittext_message);
            store.chatsActivity_chatMessages_editingMessage = editMsg.getText().toString();
            store.chatsActivity_chatMessages_chat = currentChat_;
        }
        
        // Unregisters so the application no longer calls into a destroyed activity.
        app_.setChatsActivity(null);
    }
    

 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    return true;
	}
	
	

    /**
     * Only forwards to super; the new intent is not read.
     */
    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
    }
    
    

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
        
        // The row position is used as an index into getActiveChats(), so that list must have the
        // same order as the rows of the chat list adapter.
        showChatMessages(handler_.getActiveChats().get(pos));

    }
    
    
    
    public Chat getCurrentChat(){
        return currentChat_;
    }
    
    
    
    public boolean isShowChatList(){
        return showingChatList_;
    }
    
    
    
    /**
     * Answers from currentChat_ rather than from the switcher's displayed child.
     */
    public boolean isShowChat(){
        return currentChat_ != null;
    }
    
    
    
    /**
     * A participant set with no matching chat gives null, which showChatMessages only logs.
     */
    public void showChatMessages(ChatParticipant[] participants){
        final Chat chat = handler_.getChatByParticipants(participants);
        showChatMessages(chat);
    }
    
    
    
    public void showChatMessages(final Chat chat){
        
        if(chat != null){
            // Animates only when the list is displayed; calling this while a chat is already open
            // just swaps the adapter without a transition.
            if(viewSwitcher_.getDisplayedChild() == 0){
                viewSwitcher_.setInAnimation(inAnimChatListToChat_);
                viewSwitcher_.setOutAnimation(outAnimChatListToChat_);
                viewSwitcher_.showNext();
            }
            
            chatMessagesListView_.setAdapter(handler_.getChatMessageListAdapter(chat));
            currentChat_ = chat; 
            showingChatList_ = false;
            
            // Each non-self participant overwrites displayName, taken from the matching contact or
            // else from displayString_. The loop stops at the first contact whose presenceStatus
            // is NOT_AVAILABLE. Example: [self, A available, B NOT_AVAILABLE] gives B's name,
            // participant B and offline true. With nobody offline, the name is the last non-self
            // participant's and participant stays at index 0. A missing presenceStatus defaults to
            // UNKNOWN and counts as online.
            boolean offline = false;
            
            String displayName = "";
            // get(0) requires the chat to have at least one participant.
            ChatParticipant participant = chat.participants.get(0);
            for(ChatParticipant p : chat.participants){
                if(p.self_) continue;
                JSONObject contact = app_.getContactsHandler().getContactByChatParticipant(p);
                if(contact!=null){
                    displayName = ContactsHandler.getDisplayNameFromContact(contact);
                }
                else {
                    displayName = p.displayString_;
                }

                if(contact != null){
                    if(contact.optString("presenceStatus", "UNKNOWN").equals("NOT_AVAILABLE")){
                        participant=p;
                        offline = true;
                        break;
                    }
                }
            }
            
            messageEditBox_.setHint(String.format("Chat with %s...", displayName));

            // When offline is false this makes the input row visible again, undoing a previous
            // offline state.
            updateChatParticipantStatus(participant, offline);
        }
        else{
            Log.e(TAG, "Failed to show chat message list due insufficent information (missing chat reference).");
        }
    }
    
    
    
    public void showChatList(){
        // Animates back only from the message page, but always resets the state so no chat is
        // current.
        if(viewSwitcher_.getDisplayedChild() == 1){
            viewSwitcher_.setInAnimation(inAnimChatToChatList_);
            viewSwitcher_.setOutAnimation(outAnimChatToChatList_);
            viewSwitcher_.showPrevious();
        }
        showingChatList_ = true;
        currentChat_ = null;
    }
    
    
    
    public boolean isForeground(){
        return isForeground_;
    }

    
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        // Returning false leaves the long click unconsumed while a chat is open.
        if(!showingChatList_) return false;
        
        final Chat chat = (Chat) chatsListView_.getAdapter().getItem(pos);
        
        final MenuListAdapter listAdapter = new MenuListAdapter(this);    
        listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.chatlist_menu_openchat), true));
        listAdapter.add(listAdapter.new MenuItemListAdapter(getString(R.string.chatlist_menu_closechat), true));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(chat.getParticipantsDisplayString(false, ", "));
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
                   final MenuListAdapter.MenuItemListAdapter menuItem = (MenuListAdapter.MenuItemListAdapter) listAdapter.getItem(item);

                   // Menu entries are told apart by comparing their names with the same string
                   // resources used to create them.
                   if(menuItem.name.equals(getString(R.string.chatlist_menu_openchat))){
                       
                       // Opens only if the list is still the displayed page when the item is
                       // chosen.
                       if(showingChatList_){
                           showChatMessages(chat);
                       }
                       
                   }
                   else if(menuItem.name.equals(getString(R.string.chatlist_menu_closechat))){
                       handler_.closeChat(chat);
                   }
               }
           });

        AlertDialog alert = builder.create();
        alert.show();
        
        return true;
    }



    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only key events are handled: on ACTION_UP non-empty text is sent and empty text is
        // ignored, and ACTION_DOWN is consumed too. A null event returns false, leaving the action
        // unhandled.
        if (event != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                String text = v.getText().toString();
                if(text.length()>0){
                    
                    // The target chat comes from the message adapter set in showChatMessages, not
                    // from currentChat_.
                    ChatMessageListAdapter adapter = (ChatMessageListAdapter) chatMessagesListView_.getAdapter();
                    Chat chat = adapter.getChat();
                    
                    handler_.sendInstantMsg(chat.participants, text);
                    // Clears the editor only after a send, so an empty field never reaches
                    // sendInstantMsg.
                    v.setText("");
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        return false;
    }



    @SuppressWarnings("deprecation")
	public void updateChatParticipantStatus(ChatParticipant participant, boolean offline){
        // Updates for a participant outside the current chat, or while no chat is open, are
        // ignored. Offline hides the input row and editor and shows the offline notice; online
        // reverses that.
        if(currentChat_ != null && currentChat_.participants.contains(participant)){
        	if(offline){

                messageLayout_.setVisibility(View.GONE);
                messageEditBox_.setVisibility(View.GONE);
                messageEditBox_.setEnabled(false);
                textOffline_.setVisibility(View.VISIBLE);
        	}
        	else{

                messageLayout_.setVisibility(View.VISIBLE);
                messageEditBox_.setVisibility(View.VISIBLE);
                messageEditBox_.setEnabled(true);
                textOffline_.setVisibility(View.GONE);
        	}
        }
    }
    
    
    
    public void syncGui(){
        // Posting to the UI thread lets other threads call this. Nothing changes unless the
        // application status is INITIALIZATION_SUCCESSFUL.
        runOnUiThread(new Runnable(){
            public void run(){
            

                if(app_.getStatus()==Status.INITIALIZATION_SUCCESSFUL){
                	
                	final LineHandler line = app_.getLineHandler();
                	
                    /***** WITH LINE ******/

                    if(!line.isFree()){

                    	

        				// Same condition as in the call button's click handler, so the plus icon
        				// means a click adds a participant and the drop icon means a click drops
        				// the call.
        				if(app_.isConferencingEnabled() && app_.getConferencesHandler().isCallEscalationEnabled() && app_.getConferencesHandler().isConferenceConnected()){
        					callButton_.setImageResource(R.drawable.ic_plus);
        					callButton_.setBackgroundResource(R.color.call_button_bg_green);
        				}
        				else{
                            callButton_.setImageResource(R.drawable.ic_drop);
                            callButton_.setBackgroundResource(R.color.color_drop_red_light);
        				}
                        
                        callButton_.setEnabled(true);
                    }
                    else{

                        // With a free line the button is enabled only when the endpoint is
                        // registered and the current chat has a non-empty dial string.
                        callButton_.setBackgroundResource(R.drawable.call_button_bg_selector);

                        /***** NO LINE, REGISTERED *******/
                        if(app_.getEndpointHandler().getRegisterStatus() == EndpointHandler.EndpointStatus.REGISTERED){
                            callButton_.setImageResource(R.drawable.ic_call_enabled);

                            // Enable call button only if the current chat has a dial string
                            if(currentChat_ != null && !currentChat_.getDialString().isEmpty()){
                                callButton_.setEnabled(true);
                            }
                            else{
                                callButton_.setEnabled(false);
                            }
                        }
                        else{
                            callButton_.setEnabled(false);
                        }
                    
                    }
                }                         
            }
        });
    }
    
    
    
    /**
     * Wraps one horizontal translation in an AnimationSet that shares its interpolator. X moves
     * between the given fractions of the view's own width, Y stays at 0, and an accelerate factor
     * of 2 makes the slide speed up toward its end.
     */
    private Animation buildTranslationAnimation(float fromXDelta, float toXDelta){
        AnimationSet animation = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setInterpolator(new AccelerateInterpolator(2.0f));
        translateAnimation.setDuration(animationDur_);
        animation.addAnimation(translateAnimation);
        return animation;
    }
}
