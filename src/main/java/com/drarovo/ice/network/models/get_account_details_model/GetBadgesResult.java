/*
 * Gson model for a badge-count response, holding two counts, alerts and messages, read from the
 * JSON keys of the same names.
 */
package com.drarovo.ice.network.models.get_account_details_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetBadgesResult {

    /**
     * Boxed Integer rather than int, so a key missing from the response stays null and must be
     * checked before unboxing.
     */
    @SerializedName("alerts")
    @Expose
    private Integer alerts;
    @SerializedName("messages")
    @Expose
    private Integer messages;

    /**
     * 
     * @return
     *     The alerts
     */
    public Integer getAlerts() {
        return alerts;
    }

    /**
     * 
     * @param alerts
     *     The alerts
     */
    public void setAlerts(Integer alerts) {
        this.alerts = alerts;
    }

    /**
     * 
     * @return
     *     The messages
     */
    public Integer getMessages() {
        return messages;
    }

    /**
     * 
     * @param messages
     *     The messages
     */
    public void setMessages(Integer messages) {
        this.messages = messages;
    }

}
