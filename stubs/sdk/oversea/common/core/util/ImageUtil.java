package sdk.oversea.common.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): images sent as base64.
 */
public class ImageUtil {

    public static Bitmap decodeBitmap(String base64Image) {
        byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
