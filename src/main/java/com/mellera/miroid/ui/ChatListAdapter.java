/*
 * Supplies a list view with one row per active chat from ChatsHandler: the participant names as
 * title, the latest message as a one-line summary, and a presence icon when presence is enabled.
 * Each method reads getActiveChats() afresh, so the rows follow the handler's current list. The
 * methods are synchronized on the adapter. Presence comes from the first non-self participant
 * whose contact ID resolves through the contacts handler.
 */
package com.mellera.miroid.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.List;

import org.json.JSONObject;

public class ChatListAdapter extends BaseAdapter {

	/**
	 * Supplies the presence setting and the contacts handler used for the icon.
	 */
	private MiroidApplication app_;
	private ChatsHandler handler_;
	
	public ChatListAdapter(MiroidApplication app, ChatsHandler handler) {
		super();
		handler_ = handler;
		app_ = app;
	}
	
	@Override
	public synchronized int getCount() {
		return handler_.getActiveChats().size();  
	}

	@Override
	public synchronized Object getItem(int position) {
		List<ChatsHandler.Chat> chats = handler_.getActiveChats();
		// Any position outside the current list yields null instead of throwing.
		return position < chats.size() && position >= 0 ? chats.get(position) : null;		
	}

	@Override
	public synchronized long getItemId(int position) {
		// The ID is just the position, so IDs shift whenever the active chat list changes.
		return position; 
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		
		final List<ChatsHandler.Chat> chats = handler_.getActiveChats();
		// The list is read again here, so a position at or past its current size returns no view.
		if (position >= chats.size()) {
			return null;
		}
		
		LinearLayout layout;
		final Context ctx = parent.getContext(); 
		// A recycled row is reused as is, so every field below is set again on each bind.
		if (convertView == null) {
			layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.row_chatlist, parent, false);
		} else {
			layout = (LinearLayout) convertView;
		}
		
		TextView title = (TextView) layout.findViewById(R.id.textview_row_chatlist_title);
		TextView summary = (TextView) layout.findViewById(R.id.textview_row_chatlist_summary);
		ImageView icon = (ImageView) layout.findViewById(R.id.imageview_row_chatlist_image);

		summary.setSingleLine(true);
        summary.setEllipsize(TextUtils.TruncateAt.END);
		
		final ChatsHandler.Chat chat = chats.get(position);
		title.setText(chat.getParticipantsDisplayString(false, ", "));
		
		String summaryText  ="";
		
		// An empty message list leaves the summary blank; otherwise it is the text of the last
		// message.
		if (chat.participantsMessages.size() > 0)
			summaryText = chat.participantsMessages.get(chat.participantsMessages.size() - 1).message;

		summary.setText(summaryText);

		if (app_.isPresenceEnabled()) {

			icon.setVisibility(View.VISIBLE);
			final boolean isGroupChat = (chat.participants.size() - 1) > 1;
			// TODO: Check if group chat has presence
			JSONObject contact = null;
			// Skips self and participants without a contact ID, and stops at the first contact
			// that resolves. If none resolves, the status stays empty and the unknown icon is
			// used.
			for (int i = 0; i < chat.participants.size(); ++i) {
				final ChatParticipant p = chat.participants.get(i);
				if (p.self_) {
					continue;
				}
				if (p.contactID_ == null || p.contactID_.length() <= 0) {
					continue;
				}

				contact = app_.getContactsHandler().getContact(p.contactID_);
				if (contact != null) {
					break;
				}
			}

			String presenceStatus = "";
			if (contact != null) {
				// A contact that lacks the field counts as "UNKNOWN".
				presenceStatus = contact.optString("presenceStatus", "UNKNOWN");
			}

			// Only these two exact values get their own icons; anything else, including an empty
			// status, falls back to the unknown icon.
			if (presenceStatus.equals("AVAILABLE")) {
				icon.setImageResource(R.drawable.presence_icon_available);
			} else if (presenceStatus.equals("NOT_AVAILABLE")) {
				icon.setImageResource(R.drawable.presence_icon_not_available);
			} else {
				icon.setImageResource(R.drawable.presence_icon_unknown);
			}
		} else {
			// Presence is disabled, so the icon takes no space in the row.
			icon.setVisibility(View.GONE);
		}
		
		return layout;
	}

}
