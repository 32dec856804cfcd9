/*
 * Holds email, name and ispremium, mapped by Gson from the same-named keys; ispremium may be null.
 */
package com.drarovo.ice.network.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Parent implements Serializable {
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("ispremium")
    @Expose

    public Boolean ispremium;
}
