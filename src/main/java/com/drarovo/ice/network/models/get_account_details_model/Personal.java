/*
 * Gson model for the personal section of account details: marital status, address, id, passports,
 * social security entries, home and workplace phones, workplace address, a location_track value
 * and a secondary email. Each field is bound to its snake_case JSON key by @SerializedName and
 * reached through a plain getter/setter pair with no checks. The two list getters hand back the
 * stored list itself, so callers share this object's state.
 */
package com.drarovo.ice.network.models.get_account_details_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Personal {

    /**
     * Kept as a boxed Integer code rather than text; it is null when the response omits the key.
     */
    @SerializedName("marital_status")
    @Expose
    private Integer maritalStatus;
    @SerializedName("address")
    @Expose
    private Address address;
    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * Starts as an empty list because the implicit no-argument constructor lets Gson run this
     * initializer. An absent key keeps it empty, but an explicit JSON null sets the field to null.
     */
    @SerializedName("passports")
    @Expose
    private List<Passport> passports = new ArrayList<Passport>();
    /**
     * Same initialization rule as passports: empty by default, replaced by the parsed array or by
     * null.
     */
    @SerializedName("social_securities")
    @Expose
    private List<SocialSecurity> socialSecurities = new ArrayList<SocialSecurity>();
    @SerializedName("home_phone")
    @Expose
    private HomePhone homePhone;
    @SerializedName("workplace_phone")
    @Expose
    private WorkplacePhone workplacePhone;
    @SerializedName("workplace_address")
    @Expose
    private String workplaceAddress;
    /**
     * Boxed, so a missing key leaves null, and unboxing it to int without a check throws
     * NullPointerException.
     */
    @SerializedName("location_track")
    @Expose
    private Integer locationTrack;
    @SerializedName("secondary_email")
    @Expose
    private String secondaryEmail;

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
     *     The locationTrack
     */
    public Integer getLocationTrack() {
        return locationTrack;
    }

    /**
     *
     * @param locationTrack
     *     The location_track
     */
    public void setLocationTrack(Integer locationTrack) {
        this.locationTrack = locationTrack;
    }

    /**
     *
     * @return
     *     The secondaryEmail
     */
    public String getSecondaryEmail() {
        return secondaryEmail;
    }

    /**
     *
     * @param secondaryEmail
     *     The secondary_email
     */
    public void setSecondaryEmail(String secondaryEmail) {
        this.secondaryEmail = secondaryEmail;
    }

    /**
     *
     * @return
     *     The maritalStatus
     */
    public Integer getMaritalStatus() {
        return maritalStatus;
    }

    /**
     *
     * @param maritalStatus
     *     The marital_status
     */
    public void setMaritalStatus(Integer maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    /**
     *
     * @return
     *     The address
     */
    public Address getAddress() {
        return address;
    }

    /**
     *
     * @param address
     *     The address
     */
    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     *
     * @return
     *     The passports
     */
    public List<Passport> getPassports() {
        // Returns the live list, not a copy, so adding or removing entries changes this object.
        return passports;
    }

    /**
     *
     * @param passports
     *     The passports
     */
    public void setPassports(List<Passport> passports) {
        // Stores the caller's list by reference and accepts null, which discards the empty
        // default.
        this.passports = passports;
    }

    /**
     *
     * @return
     *     The socialSecurities
     */
    public List<SocialSecurity> getSocialSecurities() {
        return socialSecurities;
    }

    /**
     *
     * @param socialSecurities
     *     The social_securities
     */
    public void setSocialSecurities(List<SocialSecurity> socialSecurities) {
        // Like setPassports, keeps the reference, so later edits by the caller show through here.
        this.socialSecurities = socialSecurities;
    }

    /**
     *
     * @return
     *     The homePhone
     */
    public HomePhone getHomePhone() {
        return homePhone;
    }

    /**
     *
     * @param homePhone
     *     The home_phone
     */
    public void setHomePhone(HomePhone homePhone) {
        this.homePhone = homePhone;
    }

    /**
     *
     * @return
     *     The workplacePhone
     */
    public WorkplacePhone getWorkplacePhone() {
        return workplacePhone;
    }

    /**
     *
     * @param workplacePhone
     *     The workplace_phone
     */
    public void setWorkplacePhone(WorkplacePhone workplacePhone) {
        this.workplacePhone = workplacePhone;
    }

    /**
     *
     * @return
     *     The workplaceAddress
     */
    public String getWorkplaceAddress() {
        return workplaceAddress;
    }

    /**
     *
     * @param workplaceAddress
     *     The workplace_address
     */
    public void setWorkplaceAddress(String workplaceAddress) {
        this.workplaceAddress = workplaceAddress;
    }

}
