// Stands in for the QuickBlox SDK custom object (a record of a named class with fields).
package com.quickblox.customobjects.model;

import java.util.HashMap;

public class QBCustomObject {

    private String className;
    private String customObjectId;
    private HashMap<String, Object> fields = new HashMap<String, Object>();

    public QBCustomObject() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public HashMap<String, Object> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, Object> fields) {
        this.fields = fields;
    }

    public String getCustomObjectId() {
        return customObjectId;
    }

    public void setCustomObjectId(String customObjectId) {
        this.customObjectId = customObjectId;
    }
}
