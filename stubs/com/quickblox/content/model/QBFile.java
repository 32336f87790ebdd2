// Stands in for the QuickBlox SDK content file; its bytes live in stubs.QBServer's content store.
package com.quickblox.content.model;

public class QBFile {

    private final Integer id;
    private final String uid;

    public QBFile(int id, String uid) {
        this.id = id;
        this.uid = uid;
    }

    public Integer getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    /** Served by stubs.StubHttpServer from the content store. */
    public String getPublicUrl() {
        return "http://content.example/blobs/" + uid;
    }
}
