// Stands in for the QuickBlox SDK custom object file fields; the file goes to stubs.QBServer's content store.
package com.quickblox.customobjects;

import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.model.QBCustomObjectFileField;

import java.io.File;

import stubs.QBReply;
import stubs.QBServer;

public class QBCustomObjectsFiles {

    public static void uploadFile(File file, QBCustomObject object, String field,
                                  QBEntityCallbackImpl<QBCustomObjectFileField> cb,
                                  final QBProgressCallback progressCallback) {
        if (file == null) {
            QBReply.error(cb, "File is required");
            return;
        }
        byte[] bytes = QBReply.readUpload(file, cb);
        if (bytes == null) {
            return;
        }
        QBCustomObjectFileField fileField = QBServer.get().uploadObjectFile(object.getClassName(),
                object.getCustomObjectId(), field, bytes);
        if (fileField == null) {
            QBReply.error(cb, QBServer.NOT_FOUND);
            return;
        }
        // Progress is reported once, at 100, after the upload has finished, unlike the SDK, which
        // reports it as the upload proceeds.
        if (progressCallback != null) {
            QBReply.post(new Runnable() {
                @Override
                public void run() {
                    progressCallback.onProgressUpdate(100);
                }
            });
        }
        QBReply.success(cb, fileField);
    }
}
