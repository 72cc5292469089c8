// Stand-in for siclo.com.ezphotopicker (not served by Maven Central): where a photo is picked from.
package siclo.com.ezphotopicker.api.models;

public enum PhotoSource {
    GALLERY, CAMERA
}
