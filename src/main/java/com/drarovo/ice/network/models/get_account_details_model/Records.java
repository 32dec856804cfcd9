/*
 * Gson model for the records part of account details, grouping three lists: emergency messages,
 * living wills and hospital records, each bound to its snake_case JSON key.
 */
package com.drarovo.ice.network.models.get_account_details_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Records {

    /**
     * Each list starts empty through its initializer, which runs because Gson can use the implicit
     * no-argument constructor. An absent key keeps the list empty, while an explicit JSON null
     * replaces it with null.
     */
    @SerializedName("emergency_messages")
    @Expose
    private List<EmergencyMessage> emergencyMessages = new ArrayList<EmergencyMessage>();
    @SerializedName("living_wills")
    @Expose
    private List<LivingWill> livingWills = new ArrayList<LivingWill>();
    @SerializedName("hospital_records")
    @Expose
    private List<HospitalRecord> hospitalRecords = new ArrayList<HospitalRecord>();

    /**
     * 
     * @return
     *     The emergencyMessages
     */
    public List<EmergencyMessage> getEmergencyMessages() {
        // Returns the stored list itself, so edits made by the caller change this object.
        return emergencyMessages;
    }

    /**
     * 
     * @param emergencyMessages
     *     The emergency_messages
     */
    public void setEmergencyMessages(List<EmergencyMessage> emergencyMessages) {
        this.emergencyMessages = emergencyMessages;
    }

    /**
     * 
     * @return
     *     The livingWills
     */
    public List<LivingWill> getLivingWills() {
        return livingWills;
    }

    /**
     * 
     * @param livingWills
     *     The living_wills
     */
    public void setLivingWills(List<LivingWill> livingWills) {
        this.livingWills = livingWills;
    }

    /**
     * 
     * @return
     *     The hospitalRecords
     */
    public List<HospitalRecord> getHospitalRecords() {
        return hospitalRecords;
    }

    /**
     * 
     * @param hospitalRecords
     *     The hospital_records
     */
    public void setHospitalRecords(List<HospitalRecord> hospitalRecords) {
        // Takes the given list by reference; later changes the caller makes to it show here, and
        // passing null removes the empty default.
        this.hospitalRecords = hospitalRecords;
    }

}
