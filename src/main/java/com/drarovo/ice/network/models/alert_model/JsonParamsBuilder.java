/*
 * Builds the JSON request body for an emergency alert from an AlertModel. It copies the ice_id,
 * uuid and type to the top level, then adds nested phone and location objects read straight from
 * the model's fields.
 */
package com.drarovo.ice.network.models.alert_model;

import android.text.TextUtils;

import com.google.gson.JsonObject;

public class JsonParamsBuilder {
    /**
     * 紧急求助
     */
    public static JsonObject getJsonObjectAlertModel(AlertModel alertModel) {
        JsonObject mainJson = new JsonObject();

        mainJson.addProperty("ice_id", alertModel.iceId); // IceId
        mainJson.addProperty("uuid", alertModel.uuid);
        mainJson.addProperty("type", alertModel.type); // 求助类型

        // phone 发求助人的手机号
        JsonObject phoneJson = new JsonObject();
        // A null or empty country code is sent as the integer 0 rather than left out, so the phone
        // object always carries a numeric code.
        if (!TextUtils.isEmpty(alertModel.phone.code)) {
            // Every non-digit character is stripped before parsing, so "+86" becomes 86. A code
            // with no digits leaves an empty string, which Integer.valueOf rejects with a
            // NumberFormatException.
            phoneJson.addProperty("code", Integer.valueOf(alertModel.phone.code.replaceAll("[\\D]*", ""))); //手机国家代码 (int)
        } else {
            phoneJson.addProperty("code", Integer.valueOf(0)); //手机国家代码 (int)
        }
        phoneJson.addProperty("number", alertModel.phone.number); //手机号码 (String)
        mainJson.add("phone", phoneJson); // 发求助人的手机号 (object)

        // location
        JsonObject locationJson = new JsonObject();
        locationJson.addProperty("latitude", alertModel.location.latitude); // 纬度
        locationJson.addProperty("longitude", alertModel.location.longitude); // 经度
        locationJson.addProperty("source", alertModel.location.source); // 位置来源
        mainJson.add("location", locationJson);

        return mainJson;

    }
}
