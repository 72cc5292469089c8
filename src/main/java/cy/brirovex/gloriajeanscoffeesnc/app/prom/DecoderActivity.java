/*
 * Shows a full-screen QR scanner and hands the first decoded text back to the activity that
 * started it. On API 23 and later the camera permission is checked first, and the scanner layout
 * is only built after the permission is granted. Once a code is read, its text goes into the
 * "result" extra with RESULT_OK and the screen closes. The close button and the camera-error path
 * both finish without setting a result, so the caller receives RESULT_CANCELED. Promotion starts
 * this screen with startActivityForResult and reads the "result" extra.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.prom;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.File;

public class DecoderActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {

    File file = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + "/DEMOCORP");
    /**
     * Request code sent with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    protected static final int REQUEST_READ_PHONE_STATE = 0;


    private QRCodeReaderView mydecoderview;

    private ProgressDialog pd;

    TextView tvScanStatus;
    ImageView ivFlash;

    private boolean hasFlash;
    private boolean isFlashOn;

    RelativeLayout layScan;
    TextView tvScan;
    LinearLayout layFlash;

    /**
     * Static, so it keeps the storage root assigned in startPage after this activity finishes.
     */
    public static File myDir;

    /**
     * Static copy of the last scanned text, also returned to the caller in the result intent.
     */
    public static String pfdPath;
    LinearLayout layClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 23 permissions are granted at install time, so the scanner starts at once with
        // no runtime check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_READ_PHONE_STATE);
            }
            else
                startPage();
        }else
            startPage();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPage();
                }else
                {
                    // A denial closes the screen, so the reader only starts once the permission
                    // is granted.
                    finish();
                }
                return;
            }
        }
    }

    /**
     * The layout and reader view are created here rather than in onCreate, so without the
     * permission the activity never shows scanner content.
     */
    private void startPage() {
        setContentView(R.layout.z_scanner);

        mydecoderview = (QRCodeReaderView) findViewById(R.id.qrdecoderview);

        mydecoderview.setOnQRCodeReadListener(this);

        myDir = Environment.getExternalStorageDirectory();

        layClose = (LinearLayout) findViewById(R.id.layClose);
        layClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        tvScanStatus = (TextView) findViewById(R.id.tvScanStatus);
        tvScanStatus.setText("Taraniyor");


    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The first successful read ends the screen, so any later frames are not delivered back to
        // the caller.
        pfdPath = text;

        Intent intent = new Intent();
        intent.putExtra("result", pfdPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Finishing without setResult makes the caller see RESULT_CANCELED, so Promotion skips its
     * scan check.
     */
    public void cameraNotFound() {
        Toast.makeText(this, "Camera Error!", Toast.LENGTH_SHORT).show();
        finish();
    }

    public void QRCodeNotFoundOnCamImage() {

    }

}
