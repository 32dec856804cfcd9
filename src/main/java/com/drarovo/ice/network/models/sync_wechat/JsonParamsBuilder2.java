package com.drarovo.ice.network.models.sync_wechat;

import com.google.gson.JsonObject;

public class JsonParamsBuilder2 {

    /**
     * WeChat sync; the uuid goes in the path.
     */
    public static JsonObject getJsonWeChatSyncDeviceModel(WeChatSyncDeviceModel model) {
        JsonObject json = new JsonObject();
        json.addProperty("member_id", model.getMemberId());
        json.addProperty("phone_code", model.getPhoneCode());
        json.addProperty("phone_number", model.getPhoneNumber());
        json.addProperty("access_token", model.getAccess_token());
        return json;
    }

    /**
     * PIN check: the same fields plus the uuid and the PIN.
     */
    public static JsonObject getJsonWeChatPinCodeModel(WeChatSyncDeviceModel model) {
        JsonObject json = getJsonWeChatSyncDeviceModel(model);
        json.addProperty("uuid", model.getUuid());
        json.addProperty("pincode", model.getPincode());
        return json;
    }
}
