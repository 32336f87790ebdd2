// Stands in for the QuickBlox SDK file field of a custom object (the file's content uid and name).
package com.quickblox.customobjects.model;

public class QBCustomObjectFileField {

    private final String fileId;
    private final String name;

    public QBCustomObjectFileField(String fileId, String name) {
        this.fileId = fileId;
        this.name = name;
    }

    public String getFileId() {
        return fileId;
    }

    public String getName() {
        return name;
    }
}
