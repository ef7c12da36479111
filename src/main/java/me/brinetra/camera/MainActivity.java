/*
 * Routes between the camera screen and the gallery, and passes picked or taken pictures out by
 * broadcast. onCreate reads the extras and opens either the gallery (request 6123, no file to
 * start from) or the camera: request 1230 for photos, 4123 for video, or 3123 for the system
 * capture when syncMode is set. onActivityResult then acts on the result codes those screens set,
 * relaying a path, reopening the camera or finishing. Every request also carries its own code as
 * the "requestCode" extra.
 */
package me.brinetra.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class MainActivity extends Activity {
    public Timer timer = new Timer();
    public boolean cameraReady = true;
    /**
     * Static, so one value is shared by every instance in the process.
     */
    private static Uri photoUri;
    private static boolean syncMode;
    private boolean takePicture = false;
    private boolean fromGallery = false;
    /**
     * Stops a second camera screen from opening while one is already open; cleared when request
     * 1230 returns.
     */
    private boolean cameraLaunched = false;
    private static boolean shootVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CAM", "on create");
        super.onCreate(savedInstanceState);
        Log.d("CAM", "getAccountNames");
        shootVideo = getIntent().getBooleanExtra("shootVideo", false);
        takePicture = getIntent().getBooleanExtra("takePicture", false);
        fromGallery = getIntent().getBooleanExtra("fromGallery", false);
        if (fromGallery) {
            launchGallery(6123, "");
        } else {
            cameraReady = false;
            launchCamera();
        }

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Copies the request code into the intent so the started screen can read it.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    public void launchCamera() {
        if (!syncMode) {
            if (!cameraLaunched) {
                Intent cameraLaunchIntent = new Intent(this, CameraActivity.class);
                cameraLaunchIntent.putExtra("From_Simple_Phone", takePicture);
                if (shootVideo) {
                    startActivityForResult(cameraLaunchIntent, 4123);
                } else {
                    startActivityForResult(cameraLaunchIntent, 1230);
                }
                cameraLaunched = true;
            }
        } else {
            String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            // The seconds-level timestamp gives successive captures distinct file names.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File imageFile = new File(picturesDir + File.separator + "sync_IMG_" + timeStamp + ".jpg");
            photoUri = Uri.fromFile(imageFile);
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.putExtra("android.intent.extra.fullScreen", true);
            intent.putExtra("android.intent.extra.showActionIcons", false);
            startActivityForResult(intent, 3123);
        }
    }


    private void launchGallery(int activityCode, String filename) {
        Intent galleryLaunchIntent = new Intent(this, GalleryActivity.class);
        // fromGallery becomes From_Simple_Phone, which puts the gallery in pick mode.
        galleryLaunchIntent.putExtra("From_Simple_Phone", fromGallery);
        galleryLaunchIntent.putExtra("FILE_NAME", filename);
        startActivityForResult(galleryLaunchIntent, activityCode);
        Log.i("CAM", "end startGallery");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CAM", "ACTIVITY RESULTS IN " + resultCode + " " + requestCode);
        if (requestCode == 1230) {
            cameraLaunched = false;
            // 5123 carries the saved path in FILE_NAME; the path is broadcast and this screen
            // closes only when a picture was requested.
            if (resultCode == 5123) {
                photoUri = Uri.fromFile(new File(data.getStringExtra("FILE_NAME")));
                if (takePicture) {
                    Intent intent = new Intent();
                    intent.setAction("get.taken.picture");
                    intent.putExtra("picName", photoUri.getPath());
                    sendBroadcast(intent);
                    finish();
                }

            } else if (resultCode == 56632) {
                Log.i("CAM", "Finish main activity ");
                if (takePicture || fromGallery) {
                    setResult(12222);
                }
                timer.cancel();
                timer.purge();
                finish();
            }
        } else if (requestCode == 6123) {
            // from gallery
            if (resultCode == 9696) {
                if (fromGallery) {
                    Intent intent = new Intent();
                    photoUri = Uri.fromFile(new File(data.getStringExtra("FILE_NAME")));
                    intent.setAction("get.picture.from.gallery");
                    intent.putExtra("picName", photoUri.getPath());
                    sendBroadcast(intent);
                    finish();
                }
            } else if (resultCode == 11123) {
                launchCamera();
            } else if (resultCode == 52746) {
                finish();
            }
        } else {
            Log.d("CAM", "ERROR unknown request code : " + requestCode);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("CAM", "Destroy MAIN ACTIVITY");
        timer.cancel();
        timer.purge();
    }
}
