package com.drarovo.ice.network.models.sync_verify_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.drarovo.ice.network.models.Parent;

/**
 * Answer of an ICE id check. type is "account" or "member"; phone is a phone object or false;
 * parent is the account a member belongs to.
 */
public class SyncVerifyResult {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("has_contacts")
    @Expose
    private boolean has_contacts;
    @SerializedName("phone")
    @Expose
    private Object phone;
    @SerializedName("parent")
    @Expose
    public Parent parent;
    @SerializedName("account_email")
    @Expose
    private String account_email;
    @SerializedName("account_name")
    @Expose
    private String account_name;

    public String getType() {
        return type;
    }

    public boolean isHas_contacts() {
        return has_contacts;
    }

    public Object getPhone() {
        return phone;
    }

    public String getAccount_email() {
        return account_email;
    }

    public String getAccount_name() {
        return account_name;
    }
}
