// Stand-in for siclo.com.ezphotopicker (not served by Maven Central): the screen between the
// caller and the platform. It opens the platform's gallery (ACTION_GET_CONTENT for images) or
// camera (ACTION_IMAGE_CAPTURE, whose reply carries the picture in its "data" extra), scales the
// picked image to the configured size, stores it through EZPhotoPickStorage and answers
// RESULT_OK with the stored name; a cancelled or unreadable pick answers RESULT_CANCELED.
package siclo.com.ezphotopicker.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import java.io.InputStream;
import java.util.ArrayList;
import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

/**
 * Launches the gallery or camera once, not again when recreated. It then decodes every returned
 * URI, falling back to the camera's small "data" bitmap, and scales each so its longer side fits
 * the configured size (4000×3000 at 1000 becomes 1000×750). Each is stored, plus a thumbnail if
 * asked. It returns the first name and all names under "PICKED_PHOTO_NAMES"; any exception while
 * storing drops every name and cancels.
 */
public class EZPhotoPickActivity extends Activity {
    static final String CONFIG = "ezphotopick.config";
    private static final int PICK = 1;
    private EZPhotoPickConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (EZPhotoPickConfig) getIntent().getSerializableExtra(CONFIG);
        if (config == null) config = new EZPhotoPickConfig();
        if (savedInstanceState != null) return;
        Intent pick;
        if (config.photoSource == PhotoSource.CAMERA) {
            pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.isAllowMultipleSelect);
        }
        try {
            startActivityForResult(pick, PICK);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK) return;
        ArrayList<String> names = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            try {
                EZPhotoPickStorage storage = new EZPhotoPickStorage(this);
                for (Bitmap photo : picked(data)) {
                    String name = "photo_" + System.currentTimeMillis() + "_" + names.size() + ".jpg";
                    storage.storePhoto(config.storageDir, name, scaled(photo, config.exportingSize));
                    if (config.needToExportThumbnail) storage.storePhoto(config.storageDir, "thumb_" + name, scaled(photo, config.exportingThumbSize));
                    if (config.needToAddToGallery) MediaStore.Images.Media.insertImage(getContentResolver(), photo, name, null);
                    names.add(name);
                }
            } catch (Exception e) {
                names.clear();
            }
        }
        if (names.isEmpty()) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().putExtra(EZPhotoPick.PICKED_PHOTO_NAME, names.get(0)).putStringArrayListExtra("PICKED_PHOTO_NAMES", names));
        finish();
    }

    private ArrayList<Bitmap> picked(Intent data) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        ArrayList<Bitmap> photos = new ArrayList<>();
        for (Uri uri : uris) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b != null) photos.add(b);
            }
        }
        Object thumb = data.getExtras() == null ? null : data.getExtras().get("data");
        if (photos.isEmpty() && thumb instanceof Bitmap) photos.add((Bitmap) thumb);
        return photos;
    }

    private static Bitmap scaled(Bitmap b, int longest) {
        int side = Math.max(b.getWidth(), b.getHeight());
        if (longest <= 0 || side <= longest) return b;
        float f = (float) longest / side;
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * f)), Math.max(1, Math.round(b.getHeight() * f)), true);
    }
}
