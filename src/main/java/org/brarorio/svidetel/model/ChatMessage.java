/*
 * Plain holder for one chat message; Chat.addMessage fills every field except dtDate.
 */
package org.brarorio.svidetel.model;

import java.util.Date;

public class ChatMessage {

	public String idMessage;
	public String sFrom;
	public String sDate;
	public String sText;
	public String sMsgType;
	public String sMsgOwner;
	public Date dtDate;

	public ChatMessage() {

	}
}
