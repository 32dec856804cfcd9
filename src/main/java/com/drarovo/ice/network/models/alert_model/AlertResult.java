package com.drarovo.ice.network.models.alert_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of an alert: the member in danger, the angel (the phone that sent the alert), the
 * member's contacts and the location sent.
 */
public class AlertResult implements Serializable {

    @SerializedName("member")
    @Expose
    public Member member;
    @SerializedName("angel")
    @Expose
    public Phone angel;
    @SerializedName("contacts")
    @Expose
    public List<Contact> contacts;
    @SerializedName("location")
    @Expose
    public Location location;

    public Phone getAngel() {
        return angel;
    }

    public static class Member implements Serializable {
        @SerializedName("full_name")
        @Expose
        public String fullName;
    }
}
