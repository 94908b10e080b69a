/*
 * Holds one address with its longitude and latitude kept as strings, plus an optional full form;
 * toString returns only the short address.
 */
package org.brarorio.svidetel.model;

public class AddressData {

	public String address = "";
	public String fullAddress = "";
	public String fLon = "";
	public String fLat = "";

	/**
	 * fullAddress stays the empty string with this constructor.
	 */
	public AddressData(String fLon, String fLat, String address) {
		this.fLon = fLon;
		this.fLat = fLat;
		this.address = address;
	}

	public AddressData(String fLon, String fLat, String address, String fullAddress) {
		this.fLon = fLon;
		this.fLat = fLat;
		this.address = address;
		this.fullAddress = fullAddress;
	}

	public String getAddress() {
		return address;
	}

	public String getFullAddress() {
		return fullAddress;
	}

	/**
	 * Latitude comes first: fLat "55.7" and fLon "37.6" give "55.7,37.6".
	 */
	public String getCoords() {
		return fLat + "," + fLon;
	}

	public String getLon() {
		return fLon;
	}

	public String getLat() {
		return fLat;
	}

	/**
	 * The address alone: what the suggestion list shows and puts in the field.
	 */
	@Override
	public String toString() {
		return address;
	}
}
