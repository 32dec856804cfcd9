/*
 * Declares the HTTP endpoints that Retrofit turns into Call objects. RequestHelper builds the
 * implementations and supplies the header and body arguments. Each method names a relative path
 * from ApiURLS, appended to the base URL. Most calls send the app language as Accept-Language.
 * getNewMessage, setLanguage and getAccountDetails send a token as Authorization instead. Bodies
 * are Gson JsonObjects, and the Gson converter maps responses to the model classes.
 */
package com.drarovo.ice.network;

import com.google.gson.JsonObject;
import com.drarovo.ice.network.models.alert_model.AlertResult;
import com.drarovo.ice.network.models.get_account_details_model.GetAccountDetailsResult;
import com.drarovo.ice.network.models.get_account_details_model.GetBadgesResult;
import com.drarovo.ice.network.models.login_model.LoginResult;
import com.drarovo.ice.network.models.sync_device_model.SyncDeviceResult;
import com.drarovo.ice.network.models.sync_verify_model.SyncVerifyResult;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    @GET(ApiURLS.BADGES)
    @Headers("Content-Type:application/json")
    Call<GetBadgesResult> getNewMessage(
            @Header("Authorization") String token);

    @POST(ApiURLS.ALERTS)
    Call<AlertResult> alert(
            @Header("Accept-Language") String language,
            @Body JsonObject paramObject);


    @POST(ApiURLS.SYNC_DEVICE)
    Call<SyncDeviceResult> syncDevice(
            @Header("Accept-Language") String language,
            @Body JsonObject paramObject);



    /**
     * The uuid is appended to the sync/devices/weixin/ prefix, so uuid abc posts to
     * sync/devices/weixin/abc.
     */
    @POST(ApiURLS.WE_CHAT_SYNC_DEVICE + "{uuid}")
    Call<SyncDeviceResult> weChatSyncDevice(
            @Header("Accept-Language") String language,
            @Path("uuid") String uuid,
            @Body JsonObject paramObject);

    @POST(ApiURLS.WE_CHAT_SYNC_PINCODE)
    Call<SyncDeviceResult> weChatCodeVerification(
            @Header("Accept-Language") String language,
            @Body JsonObject paramObject);




    /**
     * Both values go as query parameters: member_id 42 and isMobileApp true give
     * sync/verify_member/?member_id=42&isMobileApp=true.
     */
    @GET(ApiURLS.SYNC_VERIFY)
    Call<SyncVerifyResult> syncVerify(@Header("Accept-Language") String language,
                                      @Query("member_id") String member_id ,
                                      @Query("isMobileApp") String isMobileApp);

    /**
     * checkSync, unSync and syncDevice share the sync/devices/ path. They differ only by HTTP
     * method and by whether a uuid segment follows.
     */
    @GET(ApiURLS.SYNC_DEVICE + "{uuid}")
    Call<SyncDeviceResult> checkSync(@Header("Accept-Language") String language,
                                     @Path("uuid") String uuid);




    @DELETE(ApiURLS.SYNC_DEVICE + "{uuid}")
    Call<String> unSync(@Header("Accept-Language") String language
            ,@Path("uuid") String uuid);

    @PUT(ApiURLS.TOKEN)
    @Headers("Content-Type:application/json")
    Call<GetAccountDetailsResult> setLanguage(
            @Header("Authorization") String token,
            @Body JsonObject paramObject);
    @POST(ApiURLS.LOGIN)
    @Headers("Content-Type:application/json")
    Call<LoginResult> login(@Header("Accept-Language") String language,
                            @Body JsonObject paramObject);


    /**
     * Posts to the same login/ path as login; only the body that RequestHelper builds differs.
     */
    @POST(ApiURLS.LOGIN)
    @Headers("Content-Type:application/json")
    Call<LoginResult> weChatLogin(@Header("Accept-Language") String language,
                            @Body JsonObject paramObject);



    @GET(ApiURLS.ACCOUNT)
    @Headers("Content-Type:application/json")
    Call<GetAccountDetailsResult> getAccountDetails(
            @Header("Authorization") String token);



}
