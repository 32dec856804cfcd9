package com.drarovo.ice.network.models.login_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The token is later sent unchanged as the Authorization header.
 */
public class LoginResult {

    @SerializedName("token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
