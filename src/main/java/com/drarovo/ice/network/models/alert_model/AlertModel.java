package com.drarovo.ice.network.models.alert_model;

/**
 * Request of a panic or normal alert; JsonParamsBuilder turns it into the request body.
 */
public class AlertModel {

    public String iceId;
    public String uuid;
    public String type;
    public Phone phone;
    public Location location;

    public void setIceId(String iceId) {
        this.iceId = iceId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPhone(Phone phone) {
        this.phone = phone;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
