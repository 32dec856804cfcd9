/*
 * Carries a WeChat sync request from screen to screen. Being Serializable, it can travel in an
 * Intent. It has no Gson annotations, so the JSON key names come only from JsonParamsBuilder2,
 * which reads it through the getters.
 */
package com.drarovo.ice.network.models.sync_wechat;

import java.io.Serializable;

/**
 * Request of a WeChat sync; travels to the PIN screen, which adds the PIN.
 */
public class WeChatSyncDeviceModel implements Serializable {

    /**
     * Left out of the sync body, because it goes in the path there; only getJsonWeChatPinCodeModel
     * adds it to the body.
     */
    private String uuid;
    private String access_token;
    private String memberId;
    private String phoneCode;
    private String phoneNumber;
    /**
     * Stays null until the PIN screen sets it; getJsonWeChatSyncDeviceModel never reads it, so
     * only the PIN check sends it.
     */
    private String pincode;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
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

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }
}
