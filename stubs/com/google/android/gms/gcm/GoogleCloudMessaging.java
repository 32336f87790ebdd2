// Stand-in for Play services' GoogleCloudMessaging (only its instance-id scope is used).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
