package utils;

import android.content.Context;

/**
 * The main screen's image loader; MainActivity only constructs it, and loads the driver's photo
 * itself.
 */
public class ImageLoader {

    public ImageLoader(Context context) {
    }
}
