/*
 * Gson writes each field of a device sync request under its serialized name, so member_id,
 * phone_code and the others match the server's keys. Each setter stores its value unchanged, and
 * nothing here checks the fields against each other.
 */
package com.drarovo.ice.network.models.sync_device_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request of a device sync. An account sends its password, a member an empty one and the
 * account's email.
 */
public class SyncDeviceModel {

    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("member_id")
    @Expose
    private String memberId;
    /**
     * Holds the country's list id as text (see CountriesModelItem), not the "+86"-style dialing
     * code shown in the spinner.
     */
    @SerializedName("phone_code")
    @Expose
    private String phoneCode;
    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * Gson leaves out null fields by default, so the empty password a member sends still appears
     * in the JSON, while a null one would drop the key.
     */
    @SerializedName("password")
    @Expose
    private String password;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
