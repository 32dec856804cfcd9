/*
 * Builds the same six-property JSON body as the sync_device_model builder. It takes that package's
 * SyncDeviceModel, not the one declared beside it, so new_uuid is not read here.
 */
package com.drarovo.ice.network.models.sync_to_new_device_model;

import com.google.gson.JsonObject;

public class JsonParamsBuilder {

    /**
     * 同步到新手机
     */
    public static JsonObject getJsonSyncDeviceModel(com.drarovo.ice.network.models.sync_device_model.SyncDeviceModel model) {
        JsonObject json = new JsonObject();
        // Sends the model's existing uuid. A null from any getter is written as JSON null by
        // addProperty, so every key is always present in the output.
        json.addProperty("uuid", model.getUuid()); // 原uuid
        json.addProperty("member_id", model.getMemberId()); // 会员id

        json.addProperty("phone_code", model.getPhoneCode()); // 移动电话国家号码
        json.addProperty("phone_number", model.getPhoneNumber()); // 移动电话号码
        json.addProperty("email", model.getEmail()); // 邮箱地址

        json.addProperty("password", model.getPassword()); // 密码
        return json;
    }
}
