/*
 * Keeps a chat as a list of messages in insertion order. addMessage merges by id, so a message
 * sent again overwrites the stored one instead of adding a duplicate.
 */
package org.brarorio.svidetel.model;

import java.util.ArrayList;
import java.util.Iterator;

public class Chat {
	public ArrayList<ChatMessage> messages;

	public Chat() {
		messages = new ArrayList<ChatMessage>();
	}

	// Updates the message with the same id, or adds a new one
	public ChatMessage addMessage(String idMessage, String sFrom, String sDate, String sText, String sMsgType,
			String sMsgOwner) {
		boolean bFound = false;
		ChatMessage foundM = null;
		Iterator<ChatMessage> iterator = messages.iterator();
		while (iterator.hasNext()) {
			foundM = iterator.next();
			// Matching calls equals on the stored id, so a stored null id throws; the first match
			// is updated and the search stops.
			if (foundM.idMessage.equals(idMessage)) {
				foundM.sDate = sDate;
				foundM.sFrom = sFrom;
				foundM.sText = sText;
				foundM.sMsgType = sMsgType;
				foundM.sMsgOwner = sMsgOwner;
				bFound = true;
				break;

			}
		}
		if (!bFound) {
			ChatMessage m = new ChatMessage();
			m.idMessage = idMessage;
			m.sDate = sDate;
			m.sFrom = sFrom;
			m.sText = sText;
			m.sMsgType = sMsgType;
			m.sMsgOwner = sMsgOwner;
			messages.add(m);
			return m;
		} else {
			// foundM is returned only when bFound is set, because after a failed search it still
			// holds the last element.
			return foundM;
		}

	}

	/**
	 * Throws IndexOutOfBoundsException for i outside 0..size-1.
	 */
	public ChatMessage getMessage(int i) {
		return messages.get(i);
	}

}
