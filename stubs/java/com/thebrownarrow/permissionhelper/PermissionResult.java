// Stand-in for com.thebrownarrow.permissionhelper (not served by Maven Central): the outcome of
// a runtime permission request made through ActivityManagePermission.
package com.thebrownarrow.permissionhelper;

public interface PermissionResult {
    void permissionGranted();

    void permissionDenied();

    void permissionForeverDenied();
}
