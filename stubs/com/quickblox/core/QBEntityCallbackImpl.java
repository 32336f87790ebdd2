// Stands in for the QuickBlox SDK callback base class (answers come from stubs.QBServer).
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public class QBEntityCallbackImpl<T> {

    public void onSuccess(T result, Bundle params) {
    }

    public void onSuccess() {
    }

    public void onError(List<String> errors) {
    }
}
