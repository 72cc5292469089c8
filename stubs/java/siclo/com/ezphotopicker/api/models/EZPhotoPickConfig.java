// Stand-in for siclo.com.ezphotopicker (not served by Maven Central): the settings this app gives
// a photo pick (see EZPhotoPickActivity for what each does).
package siclo.com.ezphotopicker.api.models;

import java.io.Serializable;

public class EZPhotoPickConfig implements Serializable {
    public PhotoSource photoSource = PhotoSource.GALLERY;
    public String storageDir = "";
    public int exportingSize;               // longest side of the stored photo in px; 0 keeps its size
    public boolean needToExportThumbnail;   // also store "thumb_<name>"
    public int exportingThumbSize;          // longest side of that thumbnail in px
    public boolean isAllowMultipleSelect;   // gallery: several photos may be picked
    public boolean needToAddToGallery;      // also add the photo to the device's gallery
}
