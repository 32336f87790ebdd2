// Stands in for the QuickBlox SDK custom objects API; records are kept in stubs.QBServer.
package com.quickblox.customobjects;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.customobjects.model.QBCustomObject;

import stubs.QBReply;
import stubs.QBServer;

public class QBCustomObjects {

    public static void createObject(QBCustomObject object, QBEntityCallbackImpl<QBCustomObject> cb) {
        QBReply.success(cb, QBServer.get().createObject(object));
    }
}
