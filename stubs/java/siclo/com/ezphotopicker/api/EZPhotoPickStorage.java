// Stand-in for siclo.com.ezphotopicker (not served by Maven Central): where picked photos are
// kept, as JPEG files under the app's files directory, in the folder the pick names.
package siclo.com.ezphotopicker.api;

import android.content.Context;
import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EZPhotoPickStorage {
    private final Context context;

    public EZPhotoPickStorage(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getAbsolutePathOfStoredPhoto(String storageDir, String photoName) {
        return new File(new File(context.getFilesDir(), storageDir), photoName).getAbsolutePath();
    }

    void storePhoto(String storageDir, String photoName, Bitmap photo) throws IOException {
        File file = new File(getAbsolutePathOfStoredPhoto(storageDir, photoName));
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
