package com.nordabex.velvetor.chat.extensions;

import android.location.Location;

import org.jivesoftware.smack.packet.ExtensionElement;

public class LocationExtension implements ExtensionElement
{
    private Location location;

    private final String LOCATION_TAG = "location";

    /**
     * Constructs a location tag extension with the specified Location.
     *
     * @param location the Location.
     */
    public LocationExtension(Location location)
    {
        // The location must be non-null by the time toXML runs, or serialization throws
        // NullPointerException.
        this.location = location;
    }

    /**
     * @return the xml representation of the location tag extension.
     */
    public CharSequence toXML(String enclosingNamespace)
    {
        StringBuilder buf = new StringBuilder();
        // Example: latitude 45.5 and longitude 9.2 give <location type='location' latitude="45.5"
        // longitude="9.2"/>. Doubles print through Double.toString, so very small values can
        // appear as 1.0E-4.
        buf.append("<" + LOCATION_TAG + " type='location' latitude=");
        buf.append("\"" + location.getLatitude() + "\" longitude=");
        buf.append("\"" + location.getLongitude() + "\"");
        buf.append("/>");

        return buf.toString();
    }

    public String getElementName() {
        return null;
    }

    public String getNamespace() {
        return null;
    }
}
