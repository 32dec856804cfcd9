package com.drarovo.ice.network.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the countries JSON: an id, its ISO code, name and dialing code. The id, not the
 * dialing code, is what the sync and alert requests send as phone_code.
 */
public class CountriesModelItem {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("sortname")
    @Expose
    private String sortname;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phonecode")
    @Expose
    private int phonecode;

    public int getId() {
        return id;
    }

    public String getSortname() {
        return sortname;
    }

    public String getName() {
        return name;
    }

    public int getPhonecode() {
        return phonecode;
    }
}
