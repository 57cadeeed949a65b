/*
 * Shows an untitled dialog that asks the user how to respond to a conference, with
 * end-plus-answer, answer and reject buttons whose click handling the caller supplies through the
 * listener setters. show(ConferencesHandler) fills in the message, button visibility and
 * participant list from the conference, and opens the dialog only if it is not already showing.
 * After setHandled(true), that method does nothing until the flag is cleared again.
 */
package com.mellera.miroid.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mellera.miroid.ConferencesHandler;
import com.mellera.miroid.R;

import java.util.List;

public class AnswerDialog extends Dialog {

	/**
	 * While true, show(ConferencesHandler) leaves the dialog's content and visibility untouched.
	 */
	private boolean isHandled_ = false;
	private TextView message_;
	private TextView participants_;
	private Button endPlusAnswerButton_;
	private Button answerButton_;
	private Button rejectButton_;
	
	public AnswerDialog(Context context) {
		super(context, R.style.Theme_AnswerDialog);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.answerdialog);
		message_ = (TextView)findViewById(R.id.answerdialog_message);	
		participants_ = (TextView)findViewById(R.id.answerdialog_participants);
		endPlusAnswerButton_ = (Button)findViewById(R.id.answerdialog_endPlusAnswer_button);
		answerButton_ = (Button)findViewById(R.id.answerdialog_answer_button);
		rejectButton_ = (Button)findViewById(R.id.answerdialog_reject_button);

		// A touch outside the window does not cancel the dialog.
		setCanceledOnTouchOutside(false);
	}
	
	public void setHandled(boolean handled) {
		isHandled_ = handled;
	}
	
	public void showEndPlusAnswerButton(boolean show) {
		endPlusAnswerButton_.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void showAnswerButton(boolean show) {
		answerButton_.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void showRejectButton(boolean show) {
		rejectButton_.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void setEndPlusAnswerOnClickListener(View.OnClickListener listener) {
		endPlusAnswerButton_.setOnClickListener(listener);
	}

	public void setAnswerOnClickListener(View.OnClickListener listener) {
		answerButton_.setOnClickListener(listener);
	}
	
	public void setRejectOnClickListener(View.OnClickListener listener) {
		rejectButton_.setOnClickListener(listener);
	}

	public void setMessage(String msg) {
		message_.setText(msg);
	}
	
	/**
	 * Puts each name in bold on its own line, so ["Ann", "Bo"] becomes "<b>Ann</b><br
	 * /><b>Bo</b><br />". The view stays hidden for a null or empty list.
	 */
	public void setParticipants(final List<String> participantNames) {
		// Clearing first means a null list leaves no names behind from an earlier call.
		participants_.setText(null);
		participants_.setVisibility(View.GONE);
		if (participantNames != null) {
			String s = "";
			for (String n : participantNames)
				s += "<b>" + n + "</b><br />";
			if (s.length() > 0)
				participants_.setVisibility(View.VISIBLE);
			participants_.setText(Html.fromHtml(s));
		}
	}
	
	public void show(ConferencesHandler conference) {
		if (!isHandled_) {
			final String dialogMessage = getContext().getString(R.string.answerdialog_message) + "\n" + conference.getConferenceName();
			// End-plus-answer is offered only while connected. Answer is offered when not
			// connected or when migration is possible. When connected without migration, only
			// end-plus-answer shows among these two, and reject keeps whatever visibility it was
			// given.
			showEndPlusAnswerButton(conference.isConferenceConnected());
			showAnswerButton(conference.canMigrate() || !conference.isConferenceConnected());
			setMessage(dialogMessage);
			setParticipants(conference.getParticipantNames());
			// If the dialog is already open, its contents are refreshed in place rather than shown
			// again.
			if (!isShowing())
				show();		
		}
	}

}
