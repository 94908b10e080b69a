/*
 * Pairs an incident type's description with an icon id, plus a selection flag that starts false.
 */
package org.brarorio.svidetel.model;

public class IncidentType {
	public String	description="";
	public int		iconameid=0;
	public boolean	isSelected=false;

	public IncidentType(String description,int iconameid) {
		this.description = description;
		this.iconameid = iconameid;
		this.isSelected = false;
		
	}
}
