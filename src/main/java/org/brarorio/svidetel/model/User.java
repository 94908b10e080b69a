/*
 * Holds a user's name, password, session, status, contact details and position; latitude and
 * longitude are boxed Doubles that stay null until set.
 */
package org.brarorio.svidetel.model;

import android.location.Location;

public class User {
    public String name = "";
    public String password = "";
    public String session = "";
    public Boolean isAuthenticated = false;
    public Integer status = -1;
    public String phone = "";
    public String email = "";
    public Double fLat;
    public Double fLon;
    public Location location=null;
    void getSaveName() {
    	name="Ivan";
    }
}
