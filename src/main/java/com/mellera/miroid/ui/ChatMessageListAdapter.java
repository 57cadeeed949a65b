/*
 * Binds one chat's aggregated message groups to a list, one row per group, reading
 * chat_.participantsAggregatedMessages on every call. Each row shows a timestamp, the sender name
 * and every message of the group in a single styled TextView. The colours depend on whether the
 * group's first message came from self. An error marker appears if the group's last message is
 * flagged.
 */
package com.mellera.miroid.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellera.android.utils.DateFormatter;
import com.mellera.miroid.ChatParticipant;
import com.mellera.miroid.ChatsHandler;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.MiroidApplication;
import com.mellera.miroid.R;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ChatMessageListAdapter extends BaseAdapter {

	private final String TAG = "Miroid.ChatMessageListAdapter";
	
	/**
	 * Resolved once in the constructor and used as the span colour for every timestamp.
	 */
	private int time_color_;
	private ChatsHandler.Chat chat_;
	
	public ChatMessageListAdapter(ChatsHandler.Chat chat) {
		super();
		chat_ = chat;
		try {
			// If the colour resource is missing, the constructor falls back to gray instead of
			// failing.
			time_color_ = MiroidApplication.getInstance().getResources().getColor(R.color.chatmessagelist_time_color);
		} catch (NotFoundException e) {
			Log.w(TAG, "Failed to get time color from resources, using default (GRAY) value.");
			time_color_ = Color.GRAY;	
		}
	}
	
	public ChatsHandler.Chat getChat() {
		return chat_;
	}
	
	@Override
	public synchronized int getCount() {
		return chat_.participantsAggregatedMessages.size();  
	}

	@Override
	public synchronized Object getItem(int position) {
		// Any position outside the group list yields null.
		return position < chat_.participantsAggregatedMessages.size() && position >= 0 ? chat_.participantsAggregatedMessages.get(position) : null;		
	}

	@Override
	public synchronized long getItemId(int position) {
		return position; 
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		final Context ctx = parent.getContext(); 
		final Resources res = ctx.getResources();

		RelativeLayout layout;
		if (convertView == null) {
			layout = (RelativeLayout) LayoutInflater.from(ctx).inflate(R.layout.row_chatmessage, parent, false);
		} else {
			layout = (RelativeLayout) convertView;
		}
		
		// Each group must hold at least one message, since both its first and last entries are
		// read.
		final List<ChatsHandler.Message> aggregatedMessages = chat_.participantsAggregatedMessages.get(position);
		final ChatParticipant participant = aggregatedMessages.get(0).participant;// First participant in aggregated messages defines how they all will be displayed
		
		final TextView message = (TextView)layout.findViewById(R.id.textview_row_chat_message);
		final TextView error = (TextView) layout.findViewById(R.id.textview_row_chat_error);
		
		// Both branches set the background and text colour because a recycled row may still carry
		// the other style.
		if (participant.self_) {
			layout.setBackgroundResource(R.color.chatmessagelist_self_message_background);
			message.setTextColor(res.getColor(R.color.chatmessagelist_self_message_color));
		} else {
			layout.setBackgroundResource(R.color.chatmessagelist_participant_message_background);
			message.setTextColor(res.getColor(R.color.chatmessagelist_participant_message_color));
		}

		// Self shows the "me" string. Others use, in order, their display string, the name of the
		// contact found by contact ID, or the SIP URI.
		String whoString = ctx.getString(R.string.chatmessagelist_chat_me);
		if (!participant.self_) {
			if (participant.displayString_ != null)
				whoString = participant.displayString_;
			else if (participant.contactID_ != null && participant.contactID_.length() > 0) {
				JSONObject contact = MiroidApplication.getInstance().getContactsHandler().getContact(participant.contactID_);
				whoString = ContactsHandler.getDisplayNameFromContact(contact);				
			}
			else if (participant.sipUri_ != null)
				whoString = participant.sipUri_;
		}
		
		final ChatsHandler.Message msg = aggregatedMessages.get(aggregatedMessages.size() - 1); // Last message in the aggregated list.
		final Date now = new Date();
		String timeStr = DateFormatter.formatterTimeExtended_.format(msg.time);
		// Compares year, month and day of month with the current date. A message from today gets
		// the time-only format; one from yesterday at 23:59, or any earlier day, gets the date
		// format.
		if (now.getYear() != msg.time.getYear() || 
			now.getMonth() != msg.time.getMonth() || 
			now.getDate() != msg.time.getDate()) {
			timeStr = DateFormatter.formatterDateExtended_.format(msg.time);
		}
		
		// The time colour covers only the timestamp characters, from 0 to timeStr.length().
		final SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(timeStr);
		spannableBuilder.setSpan(new ForegroundColorSpan(time_color_), 0, timeStr.length(), 0);
		
		final String s = " " + whoString + ": ";
		spannableBuilder.append(s);
		// Bolds the separator and name. For example, timeStr "10:15" with name "Ann" gives " Ann:
		// ", bold from index 5 to 11.
		spannableBuilder.setSpan(new StyleSpan(Typeface.BOLD), timeStr.length(), spannableBuilder.length(), 0);
		
		// The messages are joined by newlines, with none after the last.
		for (int i = 0; i < aggregatedMessages.size(); ++i) {
			spannableBuilder.append(aggregatedMessages.get(i).message);
			if (i < (aggregatedMessages.size() - 1))
				spannableBuilder.append("\n");
		}
		
		message.setText(spannableBuilder);
		
		// Only the last message's error flag is checked. Visibility is set both ways because rows
		// are recycled.
		if (msg.error)
			error.setVisibility(View.VISIBLE);
		else
			error.setVisibility(View.GONE);
		
		return layout;
	}

}
