package com.mellera.miroid.ui;

import com.mellera.miroid.ChatsHandler;

/**
 * GUI state kept by MiroidApplication across activity re-creation. Each activity writes its fields
 * in onDestroy and reads them back in onCreate. Only accessed on the main thread.
 */
public class GuiStatusStore {

	// MainActivity: the dial string being typed and the selected tab
	public String mainActivity_dialString = "";
	public int mainActivity_selectedTab = 0;

	// ChatsActivity: whether the list was showing, else the open chat and its unsent text
	public boolean chatsActivity_showingChatList = true;
	public ChatsHandler.Chat chatsActivity_chatMessages_chat = null;
	public String chatsActivity_chatMessages_editingMessage = "";
}
