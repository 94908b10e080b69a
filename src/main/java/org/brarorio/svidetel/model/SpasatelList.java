/*
 * Keeps the rescuers for one incident, merged by id: addSpasatel overwrites every stored field of
 * the rescuer whose sID matches, or appends a new one.
 */
package org.brarorio.svidetel.model;

import java.util.ArrayList;
import java.util.Iterator;

public class SpasatelList {
	public ArrayList<Spasatel> sps;

	public SpasatelList() {
		sps = new ArrayList<Spasatel>();
	}

	// Updates the rescuer with the same id and returns 0, or adds a new one and returns 1
	public int addSpasatel(String id, String name, String swork, String startToGo, String speed, String timeleft,
			String timeontheway, String isontheway, String locationname, String ismainperson, double fLon, double fLat) {
		boolean bFound = false;
		Iterator<Spasatel> iterator = sps.iterator();
		Spasatel foundS;
		while (iterator.hasNext()) {
			foundS = iterator.next();
			// Calls equals on the stored sID, so a rescuer with a null id throws; only the first
			// match is updated.
			if (foundS.sID.equals(id)) {
				foundS.sName = name;
				foundS.sID = id;
				foundS.sSpeciality = swork;
				foundS.sStartToGo = startToGo;
				// The parsed start time is cleared on each update, so a dtStartToGo set earlier
				// must be derived again from sStartToGo.
				foundS.dtStartToGo = null;
				foundS.sSpeed = speed;
				foundS.sTimeLeft = timeleft;
				foundS.sTimeOnTheGo = timeontheway;
				foundS.isOnTheGo = isontheway;
				foundS.isMainPerson = ismainperson;
				foundS.fLat = fLat;
				foundS.fLon = fLon;
				bFound = true;
				break;

			}
		}
		if (!bFound) {
			Spasatel s = new Spasatel();
			s.sName = name;
			s.sID = id;
			s.sSpeciality = swork;
			s.sStartToGo = startToGo;
			s.dtStartToGo = null;
			s.sSpeed = speed;
			s.sTimeLeft = timeleft;
			s.sTimeOnTheGo = timeontheway;
			s.isOnTheGo = isontheway;
			s.isMainPerson = ismainperson;
			s.fLat = fLat;
			s.fLon = fLon;
			sps.add(s);
			// The 1 or 0 result tells the caller whether the list grew.
			return 1;
		}
		return 0;
	}

	public Spasatel getSpasatel(int i) {
		return sps.get(i);
	}
}
