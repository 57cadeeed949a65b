package com.mellera.miroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mellera.android.utils.DateFormatter;
import com.mellera.miroid.ui.ChatListAdapter;
import com.mellera.miroid.ui.ChatMessageListAdapter;
import com.mellera.miroid.ui.ChatsActivity;
import com.mellera.miroid.ui.MainActivity;
import com.mellera.softphone.sdk.MelleraCoreSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatsHandler implements CoreResponseReceiver, CoreEventReceiver {

	/**
	 * A Message object is shared between participantsMessages and a group in
	 * participantsAggregatedMessages, so an error flag set on it shows in both.
	 */
	public class Message {
		//
		// Chat:participantsMessages and Chat:participantsAggregatedMessages
		// should be kept prima facia concurrent
		//
		
		// originator
		public ChatParticipant participant;
		public String message;
		public Date time;
		public boolean error;
		
		public Message(ChatParticipant participant, String msg, Date time, boolean error) {
			this.participant = participant;
			this.message = msg;
			this.time = time;
			this.error = error;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			builder.append(participant.toString());
			builder.append("] at ");
			builder.append(DateFormatter.formatterDate_.format(time));
			builder.append("] message length=[");
			builder.append(message != null ? message.length() : 0);
			builder.append("]");
			return builder.toString();
		}
	}
	
	public class Chat {
		
		//
		// Chat:participantsMessages and Chat:participantsAggregatedMessages
		// should be kept prima facia concurrent
		//

		
		public List<ChatParticipant> participants;
		public List<Message> participantsMessages;
		/**
		 * Each inner list is a run of messages from one participant within the same clock minute;
		 * see addMessage.
		 */
		public List<List<Message>> participantsAggregatedMessages;
		
		public Chat() {
			participants = new ArrayList<ChatParticipant>();
			participantsMessages = new ArrayList<Message>();
			participantsAggregatedMessages = new ArrayList<List<Message>>();
		}
		
		public String getParticipantsDisplayString(boolean withSelf, String sep) {
			// Return a string containing all participants, myself only if withSelf is set
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < participants.size(); i++) {
				ChatParticipant part = participants.get(i);
				if (withSelf == true || part.self_ == false) {
					if (builder.length() > 0) {
						builder.append(sep);
					}
					builder.append(part.displayString_);
				}
			}
			return builder.toString();
		}

		/**
		 * Returns the SIP URI of the first non-self participant, or "" when every participant is
		 * self.
		 */
		public String getDialString() {
			String sipUri = "";
			for (int i = 0; i < participants.size(); i++) {
				ChatParticipant part = participants.get(i);
				if (part.self_ == false) {
					sipUri = part.sipUri_;
					break;
				}
			}
			return sipUri;
		}


	}

	public static final String TAG = "Miroid.ChatsHandler";

	/**
	 * Minute resolution: 10:05:10 and 10:05:50 format alike and group, while 10:05:50 and 10:06:02
	 * do not. Used only inside addMessage's main-thread runnable.
	 */
	private static final SimpleDateFormat comparisonDateFormat_ = new SimpleDateFormat("d-MMM-yyyy h:mm a");

	//////////////////////////////////////////////////////////////////////////////////
	//
	// Variables
	//
	//////////////////////////////////////////////////////////////////////////////////

	private MiroidApplication app_;
	private NotificationManager notificationManager_;
	private List<Chat> activeChats_ = new ArrayList<Chat>();
	private ChatListAdapter chatListAdapter_;
	/**
	 * Sent commands are keyed by the sequence number from processCommand and hold the encrypted
	 * text until onResponse removes the entry.
	 */
	private Hashtable<Integer, JSONObject> sentCommands_ = new Hashtable<Integer, JSONObject>(1);
	//
	// We map active chats to their message list adapters
	// 
	private Hashtable<Chat, ChatMessageListAdapter> chatMessageListMap_;
	

	
	//////////////////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	//////////////////////////////////////////////////////////////////////////////////

	public ChatsHandler(MiroidApplication app) {
		app_ = app;
		notificationManager_ = (NotificationManager)app_.getSystemService(Context.NOTIFICATION_SERVICE);
		chatListAdapter_ = new ChatListAdapter(app, this);
		chatMessageListMap_ = new Hashtable<Chat, ChatMessageListAdapter>();
	}


	//////////////////////////////////////////////////////////////////////////////////
	//
	// CoreEventReceiver
	//
	//////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onEvent(String event, JSONObject jsonDetails, String rawEvent) {
		// Remember this method is executed in message thread

		if (event.equals("onInstantMsgReceived")) {
			String contentType;
			try {
				//
				// Check the content type, since we can handle for now only
				// text/plain charset=UTF-8 it must match...
				//
				contentType = jsonDetails.getString("contentType");
				
				// An unsupported content type is only logged; the message is still decrypted and
				// shown.
				if (isContentTypeAcceptable(contentType) == false) {
					Log.e(TAG, "Received instant message with unsupported content type ("+contentType+"), instant message can be not showed with properly representation.");
				}
				
				ChatParticipant sourceParticipant = new ChatParticipant(jsonDetails.getString("sourceUri"), jsonDetails.optString("sourceDisplayName", ""));
				ChatParticipant destinationParticipant = new ChatParticipant(jsonDetails.getString("destinationUri"), jsonDetails.optString("destinationDisplayName", ""));
				//
				// Decrypt the message and see if there were errors
				//
				String message = MelleraCoreSDK.sessionDecryptString(jsonDetails.getString("message"));
				boolean error = false;
				// The server's not-delivered marker arrives as message text. addMessage then flags
				// the latest message in the chat instead of adding a new one.
				if (message.equals("-x-serverMessage-messageNotSent-userNotAvailableForChat")) {
					error = true;
				}
				addMessage(sourceParticipant, destinationParticipant, message,  new Date(), error);
				
				if (sourceParticipant.self_ == false) {
					boolean showNotification = true;
					
					// If Chats activity is in foreground and content matches the current chat info we avoid sending
					// a notification.
					ChatsActivity ac = MiroidApplication.getInstance().getChatsActivity();
					// No notification is sent when the chats screen is in front showing a chat
					// that already includes the sender.
					if (ac != null && ac.isForeground() == true) {
						//
						// Check if it matches the current chat info
						//
						Chat chat = ac.getCurrentChat();
						if (chat != null) {
							// Identify if one of the participants match the source of the message
							if (chat.participants.contains(sourceParticipant)) {
								// Chat content is matching current chat info
								showNotification = false;
							}
						}
						
					}
					
					if (showNotification) {
						sendChatNotification(sourceParticipant, message);
					}
				}

			} catch (JSONException ex) {
				Log.e(TAG, "JSONException: "+ex.getMessage());
			}
		} else if (event.equals("contactNotification")) {
			// When we receive a contact notification because any contact (presence) status has
			// changed, we make the chat adapter to request again the cell views to its container
			// view (e.g. MainView) so we can visually represent the possible changed contact status.

			final ChatsActivity ac = app_.getChatsActivity();
			if (ac != null) {
				// id_ stays "" when the type is neither updated nor created, or the JSON is
				// incomplete. In that case only the chat list is refreshed.
				String id_ = "", sip_id_ = null;
				boolean offline_ = false;
				try {
					String type = jsonDetails.getString("type");
					if (type.equals("updated") || type.equals("created")) {
						id_ =  jsonDetails.getString("id");
						JSONObject contact = jsonDetails.getJSONObject("contact");
						sip_id_ =  jsonDetails.optString("sip_id", null);
						String presenceStatus = "";
						if (contact != null) {
							presenceStatus = contact.optString("presenceStatus", "UNKNOWN");
						}
						if (presenceStatus.equals("NOT_AVAILABLE")) {
							offline_ = true;
						} 
					}
				}  catch (JSONException ex) {
					Log.e(TAG, "JSONException: "+ex.getMessage());
				}
				
				final String contactId = id_;
				final boolean coffline = offline_;
				final String csip_id = sip_id_;
				ac.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						chatListAdapter_.notifyDataSetChanged();
						// sipUri_ is set after construction, so it overrides whatever the contact
						// lookup produced.
						ChatParticipant p = new ChatParticipant("contact:" + contactId);
						p.sipUri_ = csip_id;
						if (contactId.length() > 0) {
							//
							// You can have a chat started just with external URI
							//
							ac.updateChatParticipantStatus(p, coffline);
						}
					}
				});
				
			}
			
		}
		

		return true;
	}


	
	//////////////////////////////////////////////////////////////////////////////////
	//
	// CoreResponseReceiver
	//
	//////////////////////////////////////////////////////////////////////////////////

	@Override
	public synchronized boolean onResponse(String command, int seqNum, JSONObject jsonResult, String rawResponse) {
		// Remember this method is executed in message thread

		if (command.equals("sendInstantMsg")) {
			//
			// Remember in Miroid chat is real time, if you lost and message
			// (for some reasons the send/receive failed) you have to resend
			// it again, it wouldn't be received later
			//
			try {
				boolean failedToSend = false;
				// A false returnValue still records the message, flagged as an error.
				boolean result = jsonResult.getBoolean("returnValue");
				if (result == true) {
					failedToSend = false;
				} else {
					failedToSend = true;
				}

				//
				// Get back the original parameters of the command
				//
				JSONObject jsonOrigCommand = sentCommands_.remove(seqNum);
				// A response with no stored command, from an unknown or already handled sequence
				// number, adds nothing.
				if (jsonOrigCommand != null) {
					JSONObject params = jsonOrigCommand.getJSONObject("params");
					//
					// Decrypt the message since it is stored as encrypted
					//
					String message = MelleraCoreSDK.sessionDecryptString(params.getString("message"));
					String destinationUri = params.getString("destinationUri");
					
					// Sent messages appear only when the response arrives, never at send time.
					addMessage(new ChatParticipant("contact:self"), new ChatParticipant(destinationUri), message, new Date(), failedToSend);
					
				} else {
					Log.e(TAG, "Missing message, failed to get original message for the JSON response.");
				}

	      
			} catch (JSONException ex) {
				Log.e(TAG, "JSONException: "+ex.getMessage());
			}
	  
		}

		return true;
	}



	//////////////////////////////////////////////////////////////////////////////////
	//
	// Get Methods
	//
	//////////////////////////////////////////////////////////////////////////////////

	
	public List<Chat> getActiveChats() {
		return activeChats_;
	}

	
	public ChatListAdapter getChatListAdapter() {
		return chatListAdapter_;
	}
	
	/**
	 * Chat does not override equals, so each Chat instance gets its own adapter, created on first
	 * request.
	 */
	public synchronized ChatMessageListAdapter getChatMessageListAdapter(Chat chat) {
		ChatMessageListAdapter adapter = chatMessageListMap_.get(chat);
		if (adapter == null) {
			adapter = new ChatMessageListAdapter(chat);
			chatMessageListMap_.put(chat, adapter);
		}
		return adapter;
	}

	
	/**
	 * Returns the first active chat containing every given participant, in any order and possibly
	 * alongside others. An empty array yields null.
	 */
	public Chat getChatByParticipants(ChatParticipant[] participants) {
		//
		// Use this method to access active chats
		//
		for (int i = 0; i < activeChats_.size(); i++) {
			Chat chat = activeChats_.get(i);
			//
			// Check it has a matching position of participants
			//
			boolean foundChat = false;
			for (int x = 0; x < participants.length; x++) {
				boolean foundParticipant = false;
				for (int j = 0; j < chat.participants.size(); j++) {
					if (participants[x].equals(chat.participants.get(j))) {
						foundParticipant = true;
						break;
					}
				}
				if (foundParticipant == true) {
					foundChat = true;
				} else {
					foundChat = false;
					break;
				}
			}

			if (foundChat == true) {
				return chat;
			}
			
		}
		
		return null;
	}


	//////////////////////////////////////////////////////////////////////////////////
	//
	// Set Methods
	//
	//////////////////////////////////////////////////////////////////////////////////


	public void sendInstantMsg(List<ChatParticipant> participants, String message) {
		// Sends one message per non-self participant, each addressed by the participant's toString
		// form.
		for (ChatParticipant participant : participants) {
			if (participant.self_ == false) {
				sendInstantMsg(participant.toString(), message);
			}
		}
	}

	
	public synchronized void sendInstantMsg(String destinationUri, String message) {
		try {
			JSONObject json = new JSONObject();
			json.put("command", "sendInstantMsg");
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("destinationUri", destinationUri);
			jsonParams.put("contentType", "text/plain; charset=UTF-8");
			jsonParams.put("message", MelleraCoreSDK.sessionEncryptString(message));
			json.put("params", jsonParams);
			// onResponse is synchronized on this handler too, so a response arriving on the
			// message thread waits for the put below instead of missing its entry.
			int sn = app_.processCommand(json);

			// We store the command parameters, so we can display the original (unencrypted) message in GUI 
			sentCommands_.put(sn, json);

		} catch (JSONException ex) {
			Log.e(TAG, "JSONException: "+ex.getMessage());
		}
	}
	
	
	/**
	 * Reuses an existing chat containing self and the participant; a new chat always lists self
	 * first.
	 */
	public synchronized void startChatWith(final ChatParticipant participant) {
		//
		// A chat always starts with me as first participant
		//
		ChatParticipant[] participants = new ChatParticipant[2];
		participants[0] = new ChatParticipant("contact:self");
		participants[1] = participant;
		Chat chat = getChatByParticipants(participants);
		if (chat == null) {
			chat = createChat(participants);
			activeChats_.add(chat);
		}
		
		final ChatsActivity ac = app_.getChatsActivity();
		if (ac != null) {
			ac.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					chatListAdapter_.notifyDataSetChanged();
				}
			});
		
		}

	}

	public void sendChatNotification(ChatParticipant participant, String message) {

		Intent notificationIntent;
		PendingIntent pendingIntent;
		
		notificationIntent = new Intent(app_, MainActivity.class);
		notificationIntent.setAction("com.mellera.miroid.ACTION_SHOW_CHAT_MESSAGES");
		notificationIntent.putExtra("contactUri", participant.toString());

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so tapping opens the latest sender.
		pendingIntent = PendingIntent.getActivity(app_, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(app_);
		builder.setContentTitle(app_.getString(R.string.app_name)+": "+ participant.displayString_);
		builder.setContentText(message);
		builder.setSmallIcon(R.drawable.stat_notify_chat);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		// Notification ID 0 means each chat notification replaces the previous one.
		Notification notification = builder.build();
		// Send notification
		notificationManager_.notify(0, notification);
	}
	

	//////////////////////////////////////////////////////////////////////////////////
	//
	// Utility Methods
	//
	//////////////////////////////////////////////////////////////////////////////////

	
	public synchronized void closeChat(Chat chat) {
		activeChats_.remove(chat);

		// The list adapter is notified on the UI thread, and only while the chats screen exists.
		final ChatsActivity ac = app_.getChatsActivity();
		if (ac != null) {
			ac.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {					
					chatListAdapter_.notifyDataSetChanged();
				}
			});
		}

	}

	
	private Chat createChat(ChatParticipant[] participants) {
		//
		// Create an empty chat
		//
		Chat newChat = new Chat();

		for (int i = 0; i < participants.length; i++) {
			newChat.participants.add(participants[i]);
		}
		
		Log.d(TAG, "Created a new chat with participants: "+newChat.participants.toString()+".");

		return newChat;
	}

	
	private boolean isContentTypeAcceptable(String contentType) {
		//
		// After removing any space:
		// * contentType = "text/plain; charset=UTF-8" and encoding is UTF-8 we can show it
		// * contentType = "text/plain; charset=\"UTF-8\"" and encoding is UTF-8 we can show it
		// Otherwise we can't representing the message correctly
		//
		String contentTypeCleaned = contentType.replaceAll(" ", "");
		
		// Only spaces are removed, so "text/plain; charset = UTF-8" passes but a tab or any other
		// charset does not.
		if (contentTypeCleaned.equalsIgnoreCase("text/plain;charset=UTF-8") ||
			contentTypeCleaned.equalsIgnoreCase("text/plain;charset=\"UTF-8\""))
		{
			return true;
		}
		return false;
	}


	
	/**
	 * Chat lookup and message lists are updated inside the main-thread runnable. synchronized here
	 * covers only the posting.
	 */
	private synchronized void addMessage(final ChatParticipant srcParticipant, final ChatParticipant dstParticipant, final String message, final Date time, final boolean error) {
		
		app_.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				

				//
				// Get the current chat
				//
				ChatParticipant[] ps = new ChatParticipant[2];
				ps[0] = srcParticipant;
				ps[1] = dstParticipant;
				// A message from me to B and one from B to me resolve to the same chat, since
				// matching ignores order.
				Chat chat = getChatByParticipants(ps);
				
				if (chat == null) {
					//
					// Create a new chat if there isn't a chat with those participants
					//
					ChatParticipant[] participants = new ChatParticipant[2];
					participants[0] = srcParticipant;
					participants[1] = dstParticipant;
					chat = createChat(participants);
					activeChats_.add(chat);
				}

				//
				// Create the message and add it to participantsMessages
				//
				Message msg = new Message(srcParticipant, message, time, error);
				
				boolean postErrorNotification = false;
				if (message.equals("-x-serverMessage-messageNotSent-userNotAvailableForChat")) {
					postErrorNotification = true;
				}
				
				if (postErrorNotification == false) {
					chat.participantsMessages.add(msg);
				
					List<Message> aggregatedMessage = null;
					// A message joins the latest group only if it comes from the same participant,
					// in the same minute as the group's first message, and neither it nor the
					// group carries an error.
					if (chat.participantsAggregatedMessages.size() > 0) {
						aggregatedMessage = chat.participantsAggregatedMessages.get(chat.participantsAggregatedMessages.size()-1);
						boolean addToGroup = false;
						if (aggregatedMessage.get(0).participant.equals(msg.participant)) {
							String aggregatedMessageTimeStr = comparisonDateFormat_.format(aggregatedMessage.get(0).time);
							String messageTimeStr = comparisonDateFormat_.format(time);

							if (aggregatedMessageTimeStr.equals(messageTimeStr)) {
								//
								// Again aggregated messages already containing errors should go alone
								//
								boolean containsError = false;
								for (Message m : aggregatedMessage) {
									if (m.error) {
										containsError = true;
										break;
									}
								}
								if (containsError == false && error == false) {
									addToGroup = true;
								}
							}
						}

						if (addToGroup) {
							//
							// Add to the latest aggregated message
							//
							aggregatedMessage.add(msg);
						} else {
							//
							// Mark a new aggregated messages group
							//
							aggregatedMessage = null;
						}
					}
				
					//
					// We have to create a new aggregated message
					//
					if (aggregatedMessage == null) {
						aggregatedMessage = new ArrayList<Message>();
					
						aggregatedMessage.add(msg);
						chat.participantsAggregatedMessages.add(aggregatedMessage);
					}
				} else if (chat.participantsAggregatedMessages.size() > 0) {
					//
					// The failure refers to the latest message of the latest aggregate
					//
					List<Message> aggregatedMessage = chat.participantsAggregatedMessages.get(chat.participantsAggregatedMessages.size()-1);
					// With no group yet, the failure marker is dropped. Otherwise the latest
					// message is flagged, and if it shared a group it moves into a new group of
					// its own.
					Message failedMessage = aggregatedMessage.get(aggregatedMessage.size()-1);
					failedMessage.error = true;
					//
					// Create always a new group for the message that cause the failure
					//
					if (aggregatedMessage.size() > 1) {
						aggregatedMessage.remove(aggregatedMessage.size()-1);
						List<Message> failedMessageGroup = new ArrayList<Message>();
						failedMessageGroup.add(failedMessage);
						chat.participantsAggregatedMessages.add(failedMessageGroup);
					}
				}
				
				Log.d(TAG, "Added message (length:"+message.length()+") to chat ("+chat.participants.toString()+").");

				chatListAdapter_.notifyDataSetChanged();
				// Only chats whose message adapter has been requested get their message view
				// refreshed.
				ChatMessageListAdapter msgAdapter = chatMessageListMap_.get(chat);
				if (msgAdapter != null) {
					msgAdapter.notifyDataSetChanged();
				}
			}
		});
	}


}
