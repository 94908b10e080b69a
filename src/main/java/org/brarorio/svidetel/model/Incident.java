/*
 * Gathers one incident's data: location, descriptive strings, timing and status, plus its own chat
 * and rescuer list. Most values are strings with empty defaults. The constructor sets the id,
 * address, types and description and creates a new, empty Chat and SpasatelList, so
 * getAllChatMessages and getAllSpasatels return those live lists rather than copies.
 */
package org.brarorio.svidetel.model;

import java.util.ArrayList;
import java.util.Date;

public class Incident {
	public String incidentID = "";
	public String coordInitialX = "";
	public String coordInitialY = "";

	public String fLon = "";
	public String fLat = "";

	public String description = "";
	public String risk = "";
	public String spas_onthego = "";
	public String is112Called = "0";
	public String incidenttypes = "";
	public String address = "";
	public Integer status = 0;
	public Integer coordType = -1; // тип координаты
	public String timeFromAcceptance = ""; // времени прошло со времени приема инцидента до сегодня
	public String timeToDelivery = ""; // время оставшиеся до прибытия спасателей
	public String speed = "";
	public String distance = "";
	public int lastChanges = 0;

	public Date dtCreated;
	public String created;

	// 1 инициатор ты , 0 иначе
	public String isInitiatedByMe;

	public Chat chat;
	public SpasatelList spaslist;

	public Incident(String incidentID, String address, String incidenttypes, String description) {
		this.incidentID = incidentID;
		this.description = description;
		this.address = address;
		this.incidenttypes = incidenttypes;
		// isInitiatedByMe has no initializer, so this keeps it from being null.
		isInitiatedByMe = "0";
		is112Called = "0";
		lastChanges = 0;
		chat = new Chat();
		spaslist = new SpasatelList();
	}

	public ArrayList<ChatMessage> getAllChatMessages() {
		return chat.messages;
	}

	public ArrayList<Spasatel> getAllSpasatels() {
		return spaslist.sps;
	}

}
