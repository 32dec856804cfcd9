/*
 * Gson model for sync-to-new-device data, carrying a new uuid, member id, phone code and phone
 * number, each bound to its snake_case JSON key and reached through a getter/setter pair.
 */
package com.drarovo.ice.network.models.sync_to_new_device_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncDeviceModel {

    /**
     * Explicit no-argument constructor, so Gson builds instances through it and field defaults
     * apply.
     */
    public SyncDeviceModel() {

    }

    /**
     * The JSON key is new_uuid, so renaming this field leaves the serialized name unchanged.
     */
    @SerializedName("new_uuid")
    @Expose
    private String newUuid;
    @SerializedName("member_id")
    @Expose
    private String memberId;
    /**
     * Held as a String, so any digit-only parsing is left to whatever code builds a request from
     * it.
     */
    @SerializedName("phone_code")
    @Expose
    private String phoneCode;
    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;


    public String getNewUuid() {
        return newUuid;
    }

    public void setNewUuid(String newUuid) {
        this.newUuid = newUuid;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
