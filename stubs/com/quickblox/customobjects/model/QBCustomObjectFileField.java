// Stands in for the QuickBlox SDK file field of a custom object; the app only learns that the upload succeeded.
package com.quickblox.customobjects.model;

public class QBCustomObjectFileField {
}
