// Stands in for the QuickBlox SDK content API; files are kept in stubs.QBServer's content store.
package com.quickblox.content;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;

import java.io.File;

import stubs.QBReply;
import stubs.QBServer;

public class QBContent {

    /**
     * publicAccess and tags are ignored in this stub, while the SDK stores both with the uploaded
     * file.
     */
    public static void uploadFileTask(File file, boolean publicAccess, String tags, QBEntityCallbackImpl<QBFile> cb) {
        byte[] bytes = QBReply.readUpload(file, cb);
        if (bytes == null) {
            return;
        }
        QBReply.success(cb, QBServer.get().storeFile(bytes));
    }

    public static void deleteFile(int fileId, QBEntityCallbackImpl<Void> cb) {
        if (QBServer.get().deleteFile(fileId)) {
            QBReply.done(cb);
        } else {
            QBReply.error(cb, QBServer.NOT_FOUND);
        }
    }
}
