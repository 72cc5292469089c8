// Stand-in for com.thebrownarrow.permissionhelper (not served by Maven Central), written from
// this app's calls: an AppCompatActivity that asks for runtime permissions through the platform
// and reports the outcome. Granted: every permission asked is held. Forever denied: one was
// refused and the platform will no longer show the request (no rationale). Denied: otherwise.
package com.thebrownarrow.permissionhelper;

import android.content.Context;
import android.content.pm.PackageManager;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;

public class ActivityManagePermission extends AppCompatActivity {
    private static final int REQUEST_CODE = 0x7e1;
    private PermissionResult pending;

    public boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void askCompactPermission(String permission, PermissionResult result) {
        askCompactPermissions(new String[]{permission}, result);
    }

    public void askCompactPermissions(String[] permissions, PermissionResult result) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) if (!isPermissionGranted(this, p)) missing.add(p);
        if (missing.isEmpty()) {
            result.permissionGranted();
            return;
        }
        pending = result;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE || pending == null) return;
        PermissionResult result = pending;
        pending = null;
        boolean granted = grantResults.length > 0, forever = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) forever = true;
            }
        }
        if (granted) result.permissionGranted();
        else if (forever) result.permissionForeverDenied();
        else result.permissionDenied();
    }
}
