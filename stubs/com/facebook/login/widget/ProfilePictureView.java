// Stand-in for the Facebook SDK's ProfilePictureView: a frame holding an ImageView with the blank profile picture.
package com.facebook.login.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ProfilePictureView extends FrameLayout {

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The picture is always a plain gray square, while the SDK's view loads the picture of a
        // set profile id.
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.LTGRAY);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageDrawable(new BitmapDrawable(context.getResources(), blank));
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
