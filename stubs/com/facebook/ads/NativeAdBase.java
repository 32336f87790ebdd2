// Stand-in for the Audience Network SDK's NativeAdBase.
package com.facebook.ads;

import android.view.View;

public abstract class NativeAdBase implements Ad {

    public enum NativeComponentTag {
        AD_ICON, AD_TITLE, AD_BODY, AD_CALL_TO_ACTION;

        public static void tagView(View view, NativeComponentTag tag) {
            // The tags only matter to the real ad network's view inspection; the stand-in keeps none.
        }
    }
}
