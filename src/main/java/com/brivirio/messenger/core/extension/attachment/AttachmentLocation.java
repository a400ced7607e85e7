/*
 * A position attachment with two coordinates and two free-text fields, reported as the LOCATION
 * attachment type. Its constructors never call the parent constructor that takes a name, so the
 * inherited name stays null unless setName is called. The coordinates are stored without range
 * checks, and provider and accuracy keep whatever strings they are given, null included. Each
 * field has a plain getter and setter.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

/**
 * A shared position: coordinates in degrees, the name of the picked place (the builder's provider,
 * which MessageManager.sendLocationMessage fills with the place name) and its address (the builder's accuracy).
 */
public class AttachmentLocation extends AttachmentBase {

    private double latitude;
    private double longitude;
    private String provider;
    private String accuracy;

    public AttachmentLocation() {
    }

    /**
     * Calls only the parent's no-argument constructor, so getName returns null for a location
     * built here.
     */
    public AttachmentLocation(double latitude, double longitude, String provider, String accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public AttachmentType getType() {
        // Fixed per class, so every instance reports LOCATION whatever its fields hold.
        return AttachmentType.LOCATION;
    }
}
