package com.motorola.ptt.ptx.app;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A position pushed over PTX. On the wire it is a vLocate text:
 * "BEGIN:VLOCATE\r\nGEO:latitude,longitude\r\nEND:VLOCATE\r\n".
 */
public class PTXLocation {
    private final double mLatitude;
    private final double mLongitude;

    public PTXLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public PTXLocation(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    /** Reads a received vLocate; IOException when it holds no valid GEO line. */
    public PTXLocation(byte[] vlocate) throws IOException {
        String geo = null;
        for (String line : new String(vlocate, StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.startsWith("GEO:")) {
                geo = line.substring(4).trim();
            }
        }
        if (geo == null) {
            throw new IOException("vLocate without GEO");
        }
        String[] parts = geo.split(",");
        if (parts.length != 2) {
            throw new IOException("bad vLocate GEO: " + geo);
        }
        try {
            mLatitude = Double.parseDouble(parts[0]);
            mLongitude = Double.parseDouble(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("bad vLocate GEO: " + geo);
        }
    }

    /** Null for no location. */
    public static byte[] toVLocateByte(PTXLocation location) {
        if (location == null) {
            return null;
        }
        String vlocate = "BEGIN:VLOCATE\r\nGEO:" + location.mLatitude + "," + location.mLongitude
                + "\r\nEND:VLOCATE\r\n";
        return vlocate.getBytes(StandardCharsets.UTF_8);
    }

    /** An intent for a map application: action on "geo:latitude,longitude". */
    public Intent toLocationIntent(String action) {
        return new Intent(action, Uri.parse("geo:" + mLatitude + "," + mLongitude));
    }
}
