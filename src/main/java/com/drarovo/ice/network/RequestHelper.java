/*
 * Builds the Retrofit services once and wraps each ApiService call. It fills in the language
 * header from saved preferences and assembles the login request bodies. newInstance must run
 * before any other method, because every wrapper reads the static service and mSettings fields it
 * sets and would otherwise throw NullPointerException. All state is static and shared: one
 * Context, the mySettings preferences and two Retrofit instances. Wrappers return an unexecuted
 * Call for the caller to execute or enqueue. The login methods may also save a fetched JPush
 * registration ID back to preferences.
 */
package com.drarovo.ice.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.drarovo.ice.network.models.alert_model.AlertResult;
import com.drarovo.ice.network.models.get_account_details_model.GetAccountDetailsResult;
import com.drarovo.ice.network.models.get_account_details_model.GetBadgesResult;
import com.drarovo.ice.network.models.login_model.LoginResult;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceResult;
import com.drarovo.ice.network.models.sync_verify_model.SyncVerifyResult;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RequestHelper {

    /**
     * Both services come from the same ApiService interface; the wrappers below call only service.
     */
    static ApiService service, secondService;

    static Retrofit  retrofit,secondRetrofit;



    static SharedPreferences mSettings;
    /**
     * Keeps the Context passed to newInstance for JPush calls and preference writes during login.
     */
    static Context context;

    public static void newInstance(Context context) {
        RequestHelper.context = context;

        // One builder with 50-second read, write and connect timeouts supplies the client for both
        // Retrofit instances.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .readTimeout(50, TimeUnit.SECONDS)
                .writeTimeout(50, TimeUnit.SECONDS)
                .connectTimeout(50, TimeUnit.SECONDS);

        retrofit = new Retrofit.Builder()
                .baseUrl(ApiURLS.BASE_URL)
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        service = retrofit.create(ApiService.class);


        secondRetrofit = new Retrofit.Builder()
                .baseUrl(ApiURLS.BASE_URL2)
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        secondService = secondRetrofit.create(ApiService.class);

        // Cached preferences from which the wrappers read the language, the push IDs and jpush_id.
        mSettings = RequestHelper.context.getSharedPreferences("mySettings",
                Context.MODE_PRIVATE);



    }

    /**
     * The saved language defaults to EN and is lowercased for Accept-Language, so a stored ZH is
     * sent as zh. Each wrapper repeats this lookup per call.
     */
    public static Call<AlertResult> alert( JsonObject param_body) {

        return service.alert(mSettings.getString("language", "EN").toLowerCase(),param_body);
    }


    public static Call<SyncDeviceResult> syncDevice( JsonObject param_body) {

        return service.syncDevice(mSettings.getString("language", "EN").toLowerCase(),param_body);
    }

    public static Call<SyncDeviceResult> weChatSyncDevice(String uuid, JsonObject param_body) {

        return service.weChatSyncDevice(mSettings.getString("language", "EN").toLowerCase(),uuid,param_body);
    }
    public static Call<SyncDeviceResult> weChatCodeVerification(JsonObject param_body) {

        return service.weChatCodeVerification(mSettings.getString("language", "EN").toLowerCase(),param_body);
    }



    public static Call<SyncVerifyResult> syncVerify(String member_id , String isMobileApp) {

        return service.syncVerify(mSettings.getString("language", "EN").toLowerCase(),member_id,isMobileApp);
    }
    public static Call<SyncDeviceResult> checkSync( String uuid) {

        return service.checkSync(mSettings.getString("language", "EN").toLowerCase() ,uuid);
    }



    /**
     * Passes the token through unchanged; any Authorization prefix must already be part of it.
     */
    public static Call<GetBadgesResult> getNewMessage(String token) {

        return service.getNewMessage(token);
    }

    public static Call<String> unSync( String uuid) {

        return service.unSync(mSettings.getString("language", "EN").toLowerCase(), uuid);
    }

    /**
     * Wraps ice_id and language into a JSON body such as {"ice_id":"123","language":"en"}. It is
     * sent with the token, not an Accept-Language header.
     */
    public static Call<GetAccountDetailsResult> setLanguage(String token, String ice_id,String language) {

        JsonObject json = new JsonObject();
        json.addProperty("ice_id",ice_id);
        json.addProperty("language",language);

        return service.setLanguage(token,json);
    }

    /**
     * The body holds remember set to true, an ice_id or email, and the password. It also nests a
     * device object with this Android install's push IDs.
     */
    public static Call<LoginResult> logIn(String account, String password, String deviceId) {
        JsonObject param_body = new JsonObject();
        param_body.addProperty("remember", true);
        if (TextUtils.isDigitsOnly(account))
            param_body.addProperty("ice_id", account);
        else
            param_body.addProperty("email", account);
        param_body.addProperty("password", password);
        JsonObject device = new JsonObject();
        // device_id is left out entirely when deviceId is null.
        if (deviceId != null)
            device.addProperty("device_id", deviceId);
        // Push IDs missing from preferences are sent as empty strings, not left out.
        device.addProperty("token",
                mSettings.getString("onesignal_reg_id",""));
        device.addProperty("type", "android");
        device.addProperty("onesignal_id", mSettings.getString("onesignal_id", ""));
        // A jpush_id is fetched from JPush and saved only when none is stored. commit writes
        // synchronously, so a later read of mySettings sees it.
        if (mSettings.getString("jpush_id", "").equalsIgnoreCase("")) {
            String jpush_id;
            // If push is stopped, it is resumed before the registration ID is read. Otherwise both
            // branches store and send the ID the same way.
            if (JPushInterface.isPushStopped(context)) {

                JPushInterface.resumePush(context);
                jpush_id = JPushInterface.getRegistrationID(context);
                context.getSharedPreferences("mySettings",
                        Context.MODE_PRIVATE).edit().putString("jpush_id", jpush_id).commit();
                device.addProperty("jpush_id", jpush_id);
            }
            else {
                jpush_id = JPushInterface.getRegistrationID(context);
                context.getSharedPreferences("mySettings",
                        Context.MODE_PRIVATE).edit().putString("jpush_id", jpush_id).commit();
                device.addProperty("jpush_id", jpush_id);
            }
        } else
            device.addProperty("jpush_id", mSettings.getString("jpush_id", ""));
        param_body.add("device", device);
        return service.login(mSettings.getString("language","EN").toLowerCase(),param_body);
    }

    /**
     * Builds the same body as logIn but with no password, and the device object also carries the
     * uuid.
     */
    public static Call<LoginResult> weChatLogIn(String account, String uuid, String deviceId) {
        JsonObject param_body = new JsonObject();
        param_body.addProperty("remember", true);
        if (TextUtils.isDigitsOnly(account))
            param_body.addProperty("ice_id", account);
        else
            param_body.addProperty("email", account);
        JsonObject device = new JsonObject();
        if (deviceId != null)
            device.addProperty("device_id", deviceId);
        device.addProperty("uuid", uuid);
        device.addProperty("token",
                mSettings.getString("onesignal_reg_id",""));
        device.addProperty("type", "android");
        device.addProperty("onesignal_id", mSettings.getString("onesignal_id", ""));
        if (mSettings.getString("jpush_id", "").equalsIgnoreCase("")) {
            String jpush_id;
            if (JPushInterface.isPushStopped(context)) {

                JPushInterface.resumePush(context);
                jpush_id = JPushInterface.getRegistrationID(context);
                context.getSharedPreferences("mySettings",
                        Context.MODE_PRIVATE).edit().putString("jpush_id", jpush_id).commit();
                device.addProperty("jpush_id", jpush_id);
            }
            else {
                jpush_id = JPushInterface.getRegistrationID(context);
                context.getSharedPreferences("mySettings",
                        Context.MODE_PRIVATE).edit().putString("jpush_id", jpush_id).commit();
                device.addProperty("jpush_id", jpush_id);
            }
        } else
            device.addProperty("jpush_id", mSettings.getString("jpush_id", ""));
        param_body.add("device", device);

        // Posts through weChatLogin, which targets the same login/ path as logIn.
        return service.weChatLogin(mSettings.getString("language","EN").toLowerCase(),param_body);
    }

}
