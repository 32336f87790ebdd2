/*
 * Uploads a file through QuickBlox content and reports back to MainActivity. On success the bitmap
 * and Profile are passed on with the file's public URL and id joined by "@". On failure an alert
 * is shown and onUploadPhoto is not called.
 */
package com.caldetix.services;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.caldetix.MainActivity;
import com.caldetix.ui.Profile;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;

import java.io.File;
import java.util.List;

/**
 * Uploads a profile photo as public QuickBlox content.
 */
public class FileUploadService {

    /**
     * Hands "<public url>@<file id>" to activity.onUploadPhoto; the id is what Profile later
     * deletes the file by.
     */
    public static void uploadFile(final MainActivity activity, File file, final Bitmap bitmap,
                                  final Profile profile) {
        QBContent.uploadFileTask(file, true, null, new QBEntityCallbackImpl<QBFile>() {
            @Override
            public void onSuccess(QBFile qbFile, Bundle params) {
                Log.d("FileUploadService", "Uploaded file " + qbFile.getId());
                // For example, a public URL ending /abc and id 42 give ".../abc@42"; splitting at
                // the "@" recovers the id.
                activity.onUploadPhoto(bitmap, profile, qbFile.getPublicUrl() + "@" + qbFile.getId());
            }

            @Override
            public void onError(List<String> errors) {
                Log.d("FileUploadService", "Upload failed: " + errors);
                activity.showAlert("Upload", "Your photo could not be uploaded. Please check your connection.");
            }
        });
    }
}
