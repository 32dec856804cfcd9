package com.drarovo.ice.network.models.get_account_details_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Every field is boxed or a String, so absent keys leave null rather than 0.
 */
public class OrganDonor {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * brain_death and cardiac_death are read as integers. A JSON true or false here makes Gson
     * parsing fail, while numeric strings such as "1" still parse.
     */
    @SerializedName("brain_death")
    @Expose
    private Integer brainDeath;
    @SerializedName("cardiac_death")
    @Expose
    private Integer cardiacDeath;
    @SerializedName("card")
    @Expose
    private String card;
    @SerializedName("notes")
    @Expose
    private String notes;

    /**
     * 
     * @return
     *     The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * 
     * @param id
     *     The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The status
     */
    public String getStatus() {
        return status;
    }

    /**
     * 
     * @param status
     *     The status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 
     * @return
     *     The brainDeath
     */
    public Integer getBrainDeath() {
        return brainDeath;
    }

    /**
     * 
     * @param brainDeath
     *     The brain_death
     */
    public void setBrainDeath(Integer brainDeath) {
        this.brainDeath = brainDeath;
    }

    /**
     * 
     * @return
     *     The cardiacDeath
     */
    public Integer getCardiacDeath() {
        return cardiacDeath;
    }

    /**
     * 
     * @param cardiacDeath
     *     The cardiac_death
     */
    public void setCardiacDeath(Integer cardiacDeath) {
        this.cardiacDeath = cardiacDeath;
    }

    /**
     * 
     * @return
     *     The card
     */
    public String getCard() {
        return card;
    }

    /**
     * 
     * @param card
     *     The card
     */
    public void setCard(String card) {
        this.card = card;
    }

    /**
     * 
     * @return
     *     The notes
     */
    public String getNotes() {
        return notes;
    }

    /**
     * 
     * @param notes
     *     The notes
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

}
