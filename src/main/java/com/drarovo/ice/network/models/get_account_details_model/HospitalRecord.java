package com.drarovo.ice.network.models.get_account_details_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Every field stays null when its key is missing from the response.
 */
public class HospitalRecord {

    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * date is read as a nested Date_ object, not a string or a java.util.Date.
     */
    @SerializedName("date")
    @Expose
    private Date_ date;
    @SerializedName("category")
    @Expose
    private Integer category;
    @SerializedName("practitioner")
    @Expose
    private Practitioner practitioner;
    /**
     * Declared as Object, so Gson fills file with whatever JSON arrives: a String, a map, a list,
     * or a Double for numbers. Callers must check the runtime type before casting.
     */
    @SerializedName("file")
    @Expose
    private Object file;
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
     *     The date
     */
    public Date_ getDate() {
        return date;
    }

    /**
     * 
     * @param date
     *     The Date
     */
    public void setDate(Date_ date) {
        this.date = date;
    }

    /**
     * 
     * @return
     *     The category
     */
    public Integer getCategory() {
        return category;
    }

    /**
     * 
     * @param category
     *     The category
     */
    public void setCategory(Integer category) {
        this.category = category;
    }

    /**
     * 
     * @return
     *     The practitioner
     */
    public Practitioner getPractitioner() {
        return practitioner;
    }

    /**
     * 
     * @param practitioner
     *     The practitioner
     */
    public void setPractitioner(Practitioner practitioner) {
        this.practitioner = practitioner;
    }

    /**
     * 
     * @return
     *     The file
     */
    public Object getFile() {
        return file;
    }

    /**
     * 
     * @param file
     *     The file
     */
    public void setFile(Object file) {
        this.file = file;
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
