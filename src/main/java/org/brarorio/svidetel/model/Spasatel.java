package org.brarorio.svidetel.model;

import java.util.Date;

public class Spasatel {

	public String sSpeed;// скорость спасателя
	public String sSpeciality;// специальность
	public String sName;
	public String sID;
	public String isMainPerson; // 1- если тот самый человек, прикреплённый к инциденту
	public String sStartToGo; // Время сигнала на выход
	/**
	 * SpasatelList.addSpasatel always resets this to null.
	 */
	public Date dtStartToGo;
	public String sTimeLeft; // оставшееся время
	public String sTimeOnTheGo; // время находится в пути
	public String isOnTheGo; // когда пошли спасать , 1- в пути,0-нет информации
	/**
	 * Coordinates are doubles here, unlike the string coordinates in Incident and AddressData.
	 */
	public double fLon;
	public double fLat;
}
