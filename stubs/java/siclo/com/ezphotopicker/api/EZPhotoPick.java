// Stand-in for siclo.com.ezphotopicker (not served by Maven Central), written from this app's
// calls: starts a pick; the caller's onActivityResult gets REQUEST_CODE_GALLERY or
// REQUEST_CODE_CAMERA, and on success the stored photo's name in the "PICKED_PHOTO_NAME" extra.
package siclo.com.ezphotopicker.api;

import android.app.Activity;
import android.content.Intent;
import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

public class EZPhotoPick {
    public static final int REQUEST_CODE_GALLERY = 9068;
    public static final int REQUEST_CODE_CAMERA = 9067;
    public static final String PICKED_PHOTO_NAME = "PICKED_PHOTO_NAME";

    public static void startPhotoPickActivity(Activity activity, EZPhotoPickConfig config) {
        Intent intent = new Intent(activity, EZPhotoPickActivity.class).putExtra(EZPhotoPickActivity.CONFIG, config);
        activity.startActivityForResult(intent, config.photoSource == PhotoSource.CAMERA ? REQUEST_CODE_CAMERA : REQUEST_CODE_GALLERY);
    }
}
