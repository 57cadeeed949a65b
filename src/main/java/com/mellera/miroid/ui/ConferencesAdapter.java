/*
 * Keeps a list view of conferences, their participants and meeting contacts in step with JSON
 * updates pushed in by the caller. Conference updates are stored in conference_ as a conference
 * element followed by its participant elements. updateView then copies the active ones into
 * viewElements_, the list the view actually draws. Meeting contacts bypass conference_ and are
 * written straight into viewElements_ by update(JSONArray). Each refresh appends its group at the
 * end of viewElements_, so the relative order of conferences and meetings depends on which was
 * refreshed last. getView binds rows whose buttons hand the tagged element back to the
 * ConferencesHandler.
 */
package com.mellera.miroid.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.ContactsHandler;
import com.mellera.miroid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public mutators and list accessors synchronize on the adapter, so updates and view binding never
 * interleave; updateView is only called here from update and remove while that lock is held.
 */
public class ConferencesAdapter extends BaseAdapter {
	private final String TAG = "Miroid.ConferencesAdapter";

	/* Conference elements as JSON objects with status information */
	private ArrayList<AdapterElement> conference_ = new ArrayList(); //contains active and ended conferences and participants
	/* View content derived from conference_ */
	private ArrayList<AdapterElement> viewElements_ = new ArrayList(); /* Participants, conferences or meetings */
	/**
	 * Supplies the search state, presence setting and local-device checks used while building
	 * rows, and receives the drop, takeover and kick actions.
	 */
	private ConferencesHandler handler_ = null;
	/**
	 * One animation instance is shared by every blinking participant title, so all searching rows
	 * pulse together.
	 */
	private Animation blinkAnim_;

	private View.OnClickListener dropConferenceOnClickListener_;
	private View.OnClickListener takeOverConferenceOnClickListener_;
	private View.OnClickListener kickParticipantOnClickListener_;

	public ConferencesAdapter(ConferencesHandler handler) {
		handler_ = handler;
		// Fades from opaque to transparent in 500 ms, then reverses forever, giving a full blink
		// cycle of one second.
		blinkAnim_ = new AlphaAnimation(1.0f, 0.0f);
		blinkAnim_.setDuration(500);
		blinkAnim_.setRepeatMode(Animation.REVERSE);
		blinkAnim_.setRepeatCount(Animation.INFINITE);


		// Each listener is a single shared instance; it finds out which row was clicked only
		// through the view tag, so getView must set the tag whenever it attaches one.
		dropConferenceOnClickListener_ = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AdapterElement el = (AdapterElement) view.getTag();
				handler_.dropConference(el.id, el.json);
			}
		};

		takeOverConferenceOnClickListener_ = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AdapterElement el = (AdapterElement) view.getTag();
				handler_.takeoverConference(el.id, el.json);
			}
		};

		kickParticipantOnClickListener_ = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AdapterElement el = (AdapterElement) view.getTag();
				handler_.kickParticipant(el.id, el.json);
			}
		};
	}

	/**
	 * Replaces every element of the conference with this id and keeps the conference at the
	 * position of its first old element. Example: with [A, a1, a2, B, b1], an update of A with
	 * three participants removes A, a1 and a2, reinserts A at index 0 and then its participants at
	 * 1 to 3.
	 */
	public synchronized void update(JSONObject conference) {
		// A missing id gives null, which never matches a stored id, so such a conference is always
		// treated as new.
		String conferenceId = conference.optString("id", null);
		AdapterElement el;

		/* Remove existing conference elements */
		int index = -1;
		for (int i = 0; i < conference_.size(); i++) {
			el = conference_.get(i);
			if (el.id != null && el.id.equals(conferenceId)) {
				/* Update or changing activity */
				if (index == -1)
					index = i;
				// Stepping i back after the removal makes the loop also check the element that has
				// just shifted into slot i.
				conference_.remove(i);
				i--;
			}
		}

		// An update without a participants array only deletes the old elements, so it works like
		// remove.
		if (conference.has("participants")) {
			/* We have conference information, so we add/update the existing */
			int insertIndex = index;

			JSONArray participants;
			if (index == -1) {
				/* New conference: insert before the meeting header, or at the end */
				for (insertIndex = 0; insertIndex < conference_.size(); insertIndex++) {
					el = conference_.get(insertIndex);
					if (el instanceof AdapterElementMeetingHeader) {
						break;
					}
				}
			}
			try {
				AdapterElement newElement = new AdapterElementConference(conferenceId, conference);
				// If reading the participants fails, the conference element stays inserted with
				// whatever participants were added before the error.
				conference_.add(insertIndex, newElement);
				participants = conference.getJSONArray("participants");

				for (int i = 0; i < participants.length(); i++) {
					// Advancing before each insert places participants directly after their
					// conference, in array order.
					insertIndex = insertIndex + 1;
					JSONObject jo = participants.getJSONObject(i);
					newElement = new AdapterElementParticipant(conferenceId, conference, jo);
					conference_.add(insertIndex, newElement);
				}
			} catch (JSONException exc) {
				Log.e(TAG, "JSON Exception: " + exc.getMessage());
			}
		}
		// updateView must run before the notification, or the list view would redraw stale rows.
		updateView();
		notifyDataSetChanged();
	}

	/**
	 * Deletes the conference element and all of its participants, because they share the
	 * conference id; a null or unknown id removes nothing.
	 */
	public synchronized void remove(JSONObject conference) {
		String conferenceId = conference.optString("id", null);
		AdapterElement el;

		/* Remove existing conference elements */
		for (int i = 0; i < conference_.size(); i++) {
			el = conference_.get(i);
			if (el.id != null && el.id.equals(conferenceId)) {
				conference_.remove(i);
				i--;
			}
		}
		updateView();
        notifyDataSetChanged();
	}

	/**
	 * Rebuilds the meeting section from a full contact list, editing viewElements_ directly;
	 * conference_ is not touched, so no updateView is needed.
	 */
	public synchronized void update(JSONArray contacts)
	{
		/* Remove existing meeting elements */
		for (int i = 0; i < viewElements_.size(); i++) {
			AdapterElement el = viewElements_.get(i);
			if (el instanceof  AdapterElementMeeting || el instanceof  AdapterElementMeetingHeader) {
				viewElements_.remove(i);
				i--;
			}
		}
		try {
			ArrayList<AdapterElementMeeting> meetings = new ArrayList<AdapterElementMeeting>();
			for(int i = 0; i < contacts.length(); i++)
			{
				JSONObject contact = contacts.getJSONObject(i);
				// Only contacts typed MEETING are kept. A kept contact without an id throws, the
				// catch below drops the whole batch, and the old meeting rows stay removed.
				if (contact.has("contactType") && contact.getString("contactType").equals("MEETING")) {
					String id = contact.getString("id");
					meetings.add(meetings.size(), new AdapterElementMeeting(id, contact));
				}
			}
			// Sorted by getOrder, with ties broken by display name ignoring case. Example: a
			// meeting with 3 of 10 seats (order 2) comes before a full 10 of 10 meeting (order 3),
			// which comes before an empty one (order 4).
			Collections.sort(meetings, new MeetingComparator());
			// The header is added only when at least one meeting exists, so an empty list shows
			// neither header nor meetings.
			if(!meetings.isEmpty()) {
				viewElements_.add(viewElements_.size(), new AdapterElementMeetingHeader());
				viewElements_.addAll(meetings);
			}
		}
		catch(JSONException ex)
		{
			Log.d(TAG, "Error in update(): " + ex.getMessage());
		}
		notifyDataSetChanged();
	}

	/* Called when conference_ is modified */
	public void updateView()
	{
		/* Remove existing view elements */
		for (int i = 0; i < viewElements_.size(); i++) {
			AdapterElement el = viewElements_.get(i);
			if (el instanceof AdapterElementConference || el instanceof AdapterElementParticipant || el instanceof AdapterElementCall) {
				viewElements_.remove(i);
				i--;
			}
		}

		// While a search is in progress the conference section stays empty.
		if (!handler_.isSearchInprogress()) {

			for (int i = 0; i < conference_.size(); i++) {
				AdapterElement el = conference_.get(i);
				// Participants report their conference's isActive flag, so a conference and its
				// participants are shown or hidden together.
				if (el.isActive()) {
					viewElements_.add(conference_.get(i));
				}
			}
		}
	}

	@Override
	public synchronized int getCount() {
		return viewElements_.size();
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		// A position past the end can occur if the list changed between the count and this call.
		if (position >= viewElements_.size()) {
			return null;
		}

		AdapterElement element = viewElements_.get(position);
		Context ctx = parent.getContext();
		LinearLayout layout = null;

		// Reusing convertView is correct only because getItemViewType maps each element kind to
		// the same layout chosen here.
		if (convertView == null) {
			if (element instanceof AdapterElementConference || element instanceof AdapterElementCall || element instanceof  AdapterElementMeetingHeader)
				layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.row_conferences_conf, parent, false);
			else if(element instanceof AdapterElementMeeting)
				layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.row_contact, parent, false);
			else {
				layout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.row_conferences_participant, parent, false);
			}
		} else {
			layout = (LinearLayout) convertView;
		}

		try {
			// Each branch sets every listener, tag, visibility and text it uses, because a
			// recycled row still carries the state of whatever it showed before.
			if (element instanceof AdapterElementConference) {
				/* Here we decide when we can enable or not the Drop and Takeover buttons */
				ImageButton dropButton = (ImageButton) layout.findViewById(R.id.row_conference_drop);
				ImageButton takeoverButton = (ImageButton) layout.findViewById(R.id.row_conference_takeover);
				dropButton.setOnClickListener(dropConferenceOnClickListener_);
				dropButton.setTag(element);
				takeoverButton.setOnClickListener(takeOverConferenceOnClickListener_);
				takeoverButton.setTag(element);

				// The drop button appears when the local device is in the conference; otherwise
				// the takeover button appears.
				if (ConferencesHandler.isLocalDevicePresent(element.json)) {
					/* Local device presence */
					dropButton.setVisibility(View.VISIBLE);
					takeoverButton.setVisibility(View.GONE);
				} else {
					takeoverButton.setVisibility(View.VISIBLE);
					dropButton.setVisibility(View.GONE);
				}

				// Falls back to the default name when the name is missing or empty. A set
				// extension is appended, e.g. "Team" with 4001 becomes "Team (4001)".
				String conferenceName = element.json.optString("name", ctx.getString(R.string.conferences_default_conference_name));
				if (conferenceName.length() == 0) {
					conferenceName = ctx.getString(R.string.conferences_default_conference_name);
				}
				String extension = element.json.optString("extension", null);
				if(extension != null && extension.length() > 0)
					conferenceName +=" (" + extension + ")";
				
				TextView title = (TextView) layout.findViewById(R.id.row_conference_title);
				title.setText(conferenceName);
			}
			else if (element instanceof AdapterElementCall)
			{
				ImageButton dropButton = (ImageButton) layout.findViewById(R.id.row_conference_drop);
				ImageButton takeoverButton = (ImageButton) layout.findViewById(R.id.row_conference_takeover);
				dropButton.setOnClickListener(dropConferenceOnClickListener_);
				dropButton.setTag(element);
				dropButton.setVisibility(View.VISIBLE);
				takeoverButton.setVisibility(View.GONE);
				
				TextView title = (TextView) layout.findViewById(R.id.row_conference_title);
				AdapterElementCall elCall = (AdapterElementCall)element;
				title.setText(elCall.displayName);
			}
			else if (element instanceof AdapterElementParticipant) {
				// The label falls back from displayName to dialstring, then to " ?? " when both
				// are absent; the special value contact:self becomes the localized "me" text.
				String dialstring = element.json.optString("dialstring", " ?? ");
				String displayName = element.json.optString("displayName", null);
				String status = element.json.optString("status", "");

				if (displayName == null || displayName.length() == 0) {
					displayName = dialstring;
				}
				if (displayName.equals("contact:self"))
					displayName = ctx.getString(R.string.conferences_list_participant_me);

				TextView title = (TextView) layout.findViewById(R.id.row_conference_participant_title);
				ImageButton dropButton = (ImageButton) layout.findViewById(R.id.row_conference_participant_drop);
				dropButton.setOnClickListener(kickParticipantOnClickListener_);
				dropButton.setTag(element);

				AdapterElementParticipant elPart = (AdapterElementParticipant) element;

				// The local device's own entry can never be kicked. Other participants get the
				// kick button unless the conference sets kickEnabled to false, which defaults to
				// true.
				if (element.json.optBoolean("isSelf", false) && element.json.optBoolean("isLocalDevice", false)) {
					dropButton.setVisibility(View.GONE);
				} else if (elPart.conference_json.optBoolean("kickEnabled", true)) {
					dropButton.setVisibility(View.VISIBLE);
				} else {
					dropButton.setVisibility(View.GONE);
				}
				/* Blink while searching */
				if (status.equals("SEARCHING")) {
					// Checking for an animation already running avoids restarting the shared blink
					// each time the row is rebound.
					if (title.getAnimation() == null)
						title.startAnimation(blinkAnim_);
				} else
					title.setAnimation(null);

				if (status.equals("NOT_CONNECTED")) {
					title.setTextColor(ctx.getResources().getColor(R.color.conferences_participant_not_connected_text));
				} else {
					title.setTextColor(ctx.getResources().getColor(R.color.conferences_participant_text));
				}

				// The ringing suffix is added after the color and blink choices, so it only
				// changes the shown text.
				if (element.json.optBoolean("isRinging", false)) {
					displayName = displayName + " (" + ctx.getString(R.string.conferences_list_participant_is_ringing) + ")";
				}
				Log.d(TAG, "status: " + status);

				title.setText(displayName);
			}
			else if (element instanceof AdapterElementMeeting)
			{
				ImageView presenceImageView = (ImageView) layout.findViewById(R.id.imageview_row_contact_presence);
				TextView title = (TextView) layout.findViewById(R.id.textview_row_contact_title);
				TextView details = (TextView) layout.findViewById(R.id.textview_row_contact_sip_uri);

				JSONObject meeting = element.json;
				String displayName = ContactsHandler.getDisplayNameFromContact(meeting);
				if(displayName != null && displayName.length() > 0)
				{
					title.setText(displayName);
				}
				else {
					title.setText(meeting.optString("sip_id"));
				}
				// A maxParticipants of 0 or none shows only the count; otherwise it shows e.g. "3/10"
				// followed by the participants string.
				if(meeting.optInt("maxParticipants") == 0) {
					// getInt throws when participantsCount is missing; the catch below then
					// returns a null row. Counts of 0 and 1 use their own strings, and 5 shows as
					// "5 " plus the participants string.
					switch(meeting.getInt("participantsCount"))
					{
						case 0:
							details.setText(ctx.getString(R.string.conference_meeting_no_participant));
							break;
						case 1:
							details.setText(ctx.getString(R.string.conference_meeting_one_participant));
							break;
						default:
							details.setText(meeting.getInt("participantsCount") + " " + ctx.getString(R.string.conference_meeting_participants));
					}
				}
				else {
					details.setText(meeting.getInt("participantsCount") + "/" + meeting.getInt("maxParticipants") + " " +
										ctx.getString(R.string.conference_meeting_participants));
				}

				if(handler_.isPresenceEnabled()) {
					presenceImageView.setVisibility(View.VISIBLE);
					// A missing presenceStatus counts as UNKNOWN. AVAILABLE with the limit
					// reached, e.g. 10 of 10, shows the red full icon instead of the available
					// one.
					String presenceStatus = meeting.optString("presenceStatus", "UNKNOWN");
					if(presenceStatus.equals("UNKNOWN"))
					{
						presenceImageView.setImageResource(R.drawable.presence_icon_unknown);
					}
					else if(presenceStatus.equals("AVAILABLE"))
					{
						if(meeting.optInt("maxParticipants") > 0 && meeting.getInt("participantsCount") >= meeting.getInt("maxParticipants"))
						{
							presenceImageView.setImageResource(R.drawable.unavailable_red_2);
						}
						else
							presenceImageView.setImageResource(R.drawable.presence_icon_available);
					}
					else if(presenceStatus.equals("NOT_AVAILABLE"))
					{
						presenceImageView.setImageResource(R.drawable.presence_icon_not_available);
					}

					// Idle is checked last, so it overrides any icon chosen above.
					boolean isIdle = meeting.optBoolean("isIdle");
					if(isIdle)
					{
						presenceImageView.setImageResource(R.drawable.presence_icon_idle);
					}
				}
				else {
					presenceImageView.setVisibility(View.GONE);
				}
			}
			else if(element instanceof AdapterElementMeetingHeader)
			{
				TextView title = (TextView) layout.findViewById(R.id.row_conference_title);
				ImageButton dropButton = (ImageButton) layout.findViewById(R.id.row_conference_drop);
				ImageButton takeoverButton = (ImageButton) layout.findViewById(R.id.row_conference_takeover);
				dropButton.setVisibility(View.GONE);
				takeoverButton.setVisibility(View.GONE);

				title.setText(ctx.getString(R.string.conference_meeting_header));
			}
			else {
				Log.d(TAG, "Incorrect element type in table.");
			}
		} catch (Exception ex) {
			Log.d(TAG, "Exception in getView(): " + ex.getMessage());
			layout = null;
		}
		return layout;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the values getItemViewType returns: 0 for conference, call and header rows, 1
		// for participants, and 2 for meetings.
		return 3;
	}

	@Override
	public synchronized int getItemViewType(int position) {
		// Out-of-range positions report type 1, the same as participants.
		if ((position >= viewElements_.size()) || (viewElements_.get(position) instanceof AdapterElementParticipant)) {
			return 1;
		}
		else
		{
			if((viewElements_.get(position) instanceof AdapterElementMeeting))
			{
				return 2;
			}
		}
		return 0;
	}

	public void onClick(View view) {

	}

	@Override
	public synchronized long getItemId(int position) {
		/* Return the position as an Id */
		return position;
	}

	@Override
	public synchronized Object getItem(int position) {
		if (position < viewElements_.size())
			return viewElements_.get(position);
		else
			return null;
	}

	/**
	 * id groups elements for update and remove: conference and participant elements carry the
	 * conference id, while meetings carry their contact id. The classes are inner classes and so
	 * are bound to an adapter instance.
	 */
	public abstract class AdapterElement {
		public String id = null;
		public JSONObject json = null;

		protected AdapterElement(String conferenceId, JSONObject _json) {
			id = conferenceId;
			json = _json;
		}

		public abstract boolean isActive();
	}

	public class AdapterElementConference extends AdapterElement {
		public AdapterElementConference(String conferenceId, JSONObject json) {
			super(conferenceId, json);
		}

		@Override
		public boolean isActive() {
			// A conference without an isActive flag is treated as inactive and hidden.
			return json.optBoolean("isActive", false);
		}
	}

	public class AdapterElementParticipant extends AdapterElement {
		/**
		 * Keeps the parent conference object so the participant can read the conference's isActive
		 * and kickEnabled flags.
		 */
		public JSONObject conference_json = null;

		public AdapterElementParticipant(String conferenceId, JSONObject _conferenceJson, JSONObject json) {
			super(conferenceId, json);
			conference_json = _conferenceJson;
		}

		@Override
		public boolean isActive() {
			/* Active if the conference it belongs to is active */
			return conference_json.optBoolean("isActive", false);
		}
	}

	public class AdapterElementCall extends AdapterElement {
		public String displayName;
		public AdapterElementCall(String conferenceId, JSONObject json, String _displayName) {
			super(conferenceId, json);
			displayName = _displayName;
		}

		@Override
		public boolean isActive() {
			/* Active if the conference it belongs to is active */
			return json.optBoolean("isActive", false);
		}
	}

	public class AdapterElementMeeting extends AdapterElement
	{
		public AdapterElementMeeting(String contact_id, JSONObject _json)
		{
			super(contact_id, _json);
		}

		/**
		 * Lower values sort first: active meetings with free seats get 2, full ones 3 and empty
		 * ones 4.
		 */
		public int getOrder()
		{
			if(this.isEmpty())
				return 4;
			else if(this.isFull())
				return 3;
			else if(this.isActive())
				return 2;
			return 5;
		}
		@Override
		public boolean isActive() {
			return !this.isEmpty();
		}

		private boolean isFull()
		{
			// A maxParticipants of 0 or missing means no limit, so such a meeting is never full.
			// Example: max 10 and count 10 is full, while max 0 and count 50 is not.
			return json.optInt("maxParticipants") != 0 && json.optInt("participantsCount") >= json.optInt("maxParticipants");
		}
		private boolean isEmpty()
		{
			return json.optInt("participantsCount") == 0;
		}
		public String getDisplayName()
		{
			return ContactsHandler.getDisplayNameFromContact(json);
		}
	}

	public class MeetingComparator implements Comparator<AdapterElementMeeting> {
		@Override
		public int compare(AdapterElementMeeting m1, AdapterElementMeeting m2) {
			if(m1.getOrder() > m2.getOrder())
				return 1;
			else if(m1.getOrder() < m2.getOrder())
				return -1;
			return m1.getDisplayName().compareToIgnoreCase(m2.getDisplayName());
		}
	}

	public class AdapterElementMeetingHeader extends AdapterElement
	{
		public AdapterElementMeetingHeader()
		{
			// Headers have a fixed id and no JSON, so binding code must not read json for them;
			// getView sets only the static title.
			super("AdapterElementMeetingHeader", null);
		}

		@Override
		public boolean isActive() {
			return true;
		}
	}

	/**
	 * Treats a two-party conference as a call when the local device is present or the self
	 * participant is SEARCHING.
	 */
	private static boolean isCall(JSONObject conference) {
		JSONArray participants;
		participants = conference.optJSONArray("participants");
		if (participants.length() == 2)
			/* With 2 participants is a call */
		{
			if (ConferencesHandler.isLocalDevicePresent(conference))
				return true;
			else if (ConferencesHandler.isSelfInStatus(conference, "SEARCHING"))
				return true;
		}
		return false;
	}
}
