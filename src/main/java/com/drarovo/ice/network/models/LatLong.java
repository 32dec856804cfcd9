/*
 * Pairs latitude and longitude as boxed Doubles that Gson maps from the lat and lng keys, so
 * either may be null.
 */
package com.drarovo.ice.network.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LatLong implements Serializable {

    @SerializedName("lat")
    @Expose
    public Double lat;

    @SerializedName("lng")
    @Expose
    public Double lng;

    public LatLong(Double lat, Double lng) {
        this.lat = lat;
        this.lng = lng;
    }

}
