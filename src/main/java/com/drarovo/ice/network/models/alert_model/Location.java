/*
 * Gson fills these fields from JSON by their serialized names, and the setters let code build one
 * for an alert request; a key missing from the JSON leaves a coordinate at 0.0 and source null.
 */
package com.drarovo.ice.network.models.alert_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Primitive doubles, so Intent.putExtra stores them as doubles that getDoubleExtra can read.
 */
public class Location implements Serializable {

    @SerializedName("latitude")
    @Expose
    public double latitude;
    @SerializedName("longitude")
    @Expose
    public double longitude;
    @SerializedName("source")
    @Expose
    public String source;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
