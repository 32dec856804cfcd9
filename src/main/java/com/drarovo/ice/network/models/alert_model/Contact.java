package com.drarovo.ice.network.models.alert_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An emergency contact. phone is a JSON object (read by Gson as a map) or false when the contact
 * has no phone.
 */
public class Contact implements Serializable {

    @SerializedName("full_name")
    @Expose
    public String fullName;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("phone")
    @Expose
    public Object phone;
}
