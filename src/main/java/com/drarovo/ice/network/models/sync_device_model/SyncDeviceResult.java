/*
 * Gson fills each field by its serialized name. A key missing from the response leaves the field
 * at its default, so a missing status reads as 0, the waiting state, and a missing phone or member
 * stays null.
 */
package com.drarovo.ice.network.models.sync_device_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.drarovo.ice.network.models.alert_model.Phone;

/**
 * Answer of a sync or sync check. status 1 is synced, 0 waits for the account's approval.
 */
public class SyncDeviceResult {

    @SerializedName("status")
    @Expose
    public int status;
    @SerializedName("phone")
    @Expose
    public Phone phone;
    @SerializedName("member")
    @Expose
    public Member member;
    @SerializedName("account_full_name")
    @Expose
    public String accountFullName;
    /**
     * Private and read only through getDevice_id, unlike the public fields beside it.
     */
    @SerializedName("device_id")
    @Expose
    private String device_id;

    public String getDevice_id() {
        return device_id;
    }

    /**
     * The nested "member" object; any of its three strings is null when its key is absent.
     */
    public static class Member {
        @SerializedName("full_name")
        @Expose
        public String fullName;
        @SerializedName("photo")
        @Expose
        public String photo;
        @SerializedName("email")
        @Expose
        public String email;
    }
}
