/*
 * Gson data holder that maps the JSON keys emergency_channel1 and emergency_channel2 onto two
 * separately typed fields, each reached through a plain getter and setter.
 */
package com.drarovo.ice.network.models.get_account_details_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmergencyChannels {

    @SerializedName("emergency_channel1")
    @Expose
    private EmergencyChannel1 emergencyChannel1;
    /**
     * Left null when the response lacks this key, since no default is assigned.
     */
    @SerializedName("emergency_channel2")
    @Expose
    private EmergencyChannel2 emergencyChannel2;

    /**
     * 
     * @return
     *     The emergencyChannel1
     */
    public EmergencyChannel1 getEmergencyChannel1() {
        return emergencyChannel1;
    }

    /**
     * 
     * @param emergencyChannel1
     *     The emergency_channel1
     */
    public void setEmergencyChannel1(EmergencyChannel1 emergencyChannel1) {
        this.emergencyChannel1 = emergencyChannel1;
    }

    /**
     * 
     * @return
     *     The emergencyChannel2
     */
    public EmergencyChannel2 getEmergencyChannel2() {
        return emergencyChannel2;
    }

    /**
     * 
     * @param emergencyChannel2
     *     The emergency_channel2
     */
    public void setEmergencyChannel2(EmergencyChannel2 emergencyChannel2) {
        this.emergencyChannel2 = emergencyChannel2;
    }

}
