package com.drarovo.ice.network.models.alert_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A phone as code and number. The server may send code as a JSON number; Gson still reads it
 * into the String.
 */
public class Phone implements Serializable {

    @SerializedName("code")
    @Expose
    public String code;
    @SerializedName("number")
    @Expose
    public String number;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
