package org.brarorio.svidetel.LocationUtil;

import org.brarorio.svidetel.model.AddressData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Asks the geocoding service for the addresses that match a typed text. The answer has one
 * address a line: "lon;lat;address". Blocks, so it runs off the UI thread (the adapter's filter).
 */
public class AddressFetcher {
    private static final String geocoderurl = "http://geo.rescue-app.example:9998/geocode?q=";

    public ArrayList<AddressData> retrieveResults(String text) throws Exception {
        ArrayList<AddressData> results = new ArrayList<>();
        HttpURLConnection conn = (HttpURLConnection) new URL(geocoderurl + URLEncoder.encode(text, "UTF-8")).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] data = line.split(";", 3);
                if (data.length == 3) results.add(new AddressData(data[0], data[1], data[2]));
            }
        } finally {
            conn.disconnect();
        }
        return results;
    }
}
