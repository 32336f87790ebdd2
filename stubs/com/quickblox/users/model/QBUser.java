// Stands in for the QuickBlox SDK user model; stubs.QBServer keeps the stored users.
package com.quickblox.users.model;

import java.util.Date;

public class QBUser {

    private Integer id;
    private String fullName;
    private String facebookId;
    private String customData;
    private Date lastRequestAt;

    public QBUser() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public Date getLastRequestAt() {
        return lastRequestAt;
    }

    public void setLastRequestAt(Date lastRequestAt) {
        this.lastRequestAt = lastRequestAt;
    }
}
