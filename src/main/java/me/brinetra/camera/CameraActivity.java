/*
 * Full-screen activity that opens the back camera, shows its live preview, and answers its caller
 * with numeric result codes. onCreate picks one of three button layouts from the display rotation,
 * and an OrientationEventListener then swaps layouts and updates the EXIF orientation value as the
 * device turns. The activity and its inner CameraPreview share the static camera field, and
 * releaseCamera is the one place it is released and set to null, so onResume can reopen it. What
 * the shutter does depends on the requestCode extra, and in capture mode the JPEG is written under
 * Pictures/SimpleCam with the EXIF orientation stamped in.
 */
package me.brinetra.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import me.fenvoza.simplephone.R;


@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CameraActivity extends Activity {


    // Camera and preview to show onscreen
    private CameraPreview preview;
    /**
     * Static, so it outlives any one instance; null means no open camera, which onResume and
     * releaseCamera both test.
     */
    private static Camera camera;
    private FrameLayout previewContainer;

    // Listener to detect orientation changes when device is rotated
    private OrientationEventListener orientationListener;
    /**
     * Alternative button rows; updateLayoutForRotation shows exactly one of them when the angle
     * falls in one of its three ranges.
     */
    private LinearLayout layoutLandscape;
    private LinearLayout layoutPortrait;
    private LinearLayout layoutLandscape270;

    /**
     * These point into whichever row was chosen last and are re-looked-up on every layout update.
     */
    private ImageButton okButton;
    private ImageButton galleryButton;
    private ImageButton videoSwitchButton;
    private ImageButton imageSwitchButton;
    private ImageButton cancelButton;

    /**
     * Set by the first shutter tap so later taps are ignored; only the fallback branch of
     * onActivityResult clears it.
     */
    private boolean captureInProgress = false;
    private boolean fromSimplePhone = false;

    /**
     * Remembers which landscape side the listener last handled, so EXIF is changed only on
     * entering a new side; the portrait branch of updateLayoutForRotation sets it to 0.
     */
    private int lastRotation = 0;
    /**
     * ExifInterface orientation constant written into the saved JPEG's orientation tag after
     * capture.
     */
    private int exifOrientation = 0;

    private int requestCode;
    private File pictureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CAM", "create camera");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);
        layoutLandscape = (LinearLayout) findViewById(R.id.layout_landscape);
        layoutLandscape270 = (LinearLayout) findViewById(R.id.layout_landscape270);
        layoutPortrait = (LinearLayout) findViewById(R.id.layout_portrait);

        Intent intent = getIntent();
        // Defaults to 0, which matches neither 4123 nor 1230, so the shutter then only sets
        // captureInProgress.
        requestCode = intent.getIntExtra("requestCode", 0);
        fromSimplePhone = getIntent().getBooleanExtra("From_Simple_Phone",false);
        //Any activity should set this extra properly! otherwise, default mode is shown

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The degree values passed on fall into the angle ranges: 0 is portrait, 90 lies in 50 to
        // 130 and 270 in 230 to 310. ROTATION_180 deliberately reuses the portrait layout and
        // ROTATE_90.
        if (display.getRotation() == Surface.ROTATION_0) // if the device is in natural portrait
        {
            updateLayoutForRotation(0);
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (display.getRotation() == Surface.ROTATION_90) // if the device is rotated 90 degrees from natural portrait
        {
            updateLayoutForRotation(90);
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (display.getRotation() == Surface.ROTATION_180) // if the device is rotated 180 degrees from natural portrait
        {
            updateLayoutForRotation(0);
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (display.getRotation() == Surface.ROTATION_270) // if the device is rotated 270 degrees from natural portrait
        {
            updateLayoutForRotation(270);
            exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // Set to 90 whatever the display rotation, overriding the 0 written by the portrait branch
        // just above; a first sensor reading of 90 therefore leaves EXIF alone, while 270 switches
        // it to NORMAL.
        lastRotation = 90;
        // add orientation listener to update layout and exif orientation flag
        // when activity is rotated

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int rotation) {
                // Sensor angles are 0 to 359, or -1 when the device lies flat. Angles in the gaps
                // (41 to 49, 131 to 229, 311 to 319) and -1 match no branch here or in
                // updateLayoutForRotation, so the current layout stays.
                updateLayoutForRotation(rotation);

                // Example: after a portrait reading has reset lastRotation to 0, a reading of 100
                // sets lastRotation to 90 and EXIF to ROTATE_180; further readings near 90 change
                // nothing until the device leaves that side.
                if (isReversedLandscapeAngle(rotation) && lastRotation != 270)
                {
                    lastRotation = 270;
                    Log.d("CAM", "270");
                    exifOrientation = ExifInterface.ORIENTATION_NORMAL;

                }
                else if (isLandscapeAngle(rotation) && lastRotation != 90)
                {
                    lastRotation = 90;
                    Log.d("CAM", "90");

                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;

                }
                else if (isPortraitAngle(rotation) )

                {

                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;

                }




            }
        };
        // Opens the camera before the listener is enabled; if opening fails the activity is
        // already finishing.
        initCameraPreview();

        orientationListener.enable();


        // Replaces the process-wide default handler, so an uncaught exception on any thread
        // releases the camera and finishes this activity, then goes on to the earlier handler.
        final Thread.UncaughtExceptionHandler earlierHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.d("CAM", "Uncaught exception - releasing camera");
                ex.printStackTrace();
                releaseCamera();

                finish();
                if (earlierHandler != null) {
                    earlierHandler.uncaughtException(thread, ex);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops sensor callbacks before the camera is released.
        orientationListener.disable();

        releaseCamera();

    }

    private OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
             // Same code the open-failure path uses, with no data intent.
             setResult(56632);
             finish();
        }
    };

    private OnClickListener videoSwitchClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Releases the camera before returning 7123 to the caller.
            releaseCamera();
            Intent intent = new Intent();
            setResult(7123, intent);
            finish();
        }
    };

    private OnClickListener imageSwitchClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Image-mode counterpart of the video switch: releases the camera and returns 8123.
            releaseCamera();
            Intent intent = new Intent();
            setResult(8123, intent);
            finish();
        }
    };

    private OnClickListener shutterClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // if we are already capturing and waiting for image to be written, do nothing
            if (captureInProgress) return;

            // mark we are now in the process of capturing
            captureInProgress = true;
            // 4123 returns at once without a picture, 1230 captures, and any other code leaves
            // captureInProgress set so every later tap is ignored.
            if (requestCode == 4123) {
                releaseCamera();
                Intent intent = new Intent();
                setResult(4123, intent);
                finish();

            } else {
                if (requestCode == 1230) {
                    // Only the JPEG callback is given; the image bytes arrive later in
                    // pictureCallback.
                    camera.takePicture(null, null, pictureCallback);
                }
            }
        }
    };

    private OnClickListener galleryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // If the folder is missing it is created and the tap ends without finishing; result
            // 6123 is sent only when the folder already has at least one entry.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SimpleCam");
            if (!file.exists()) {
                file.mkdir();
                return;
            }

            if (file.list().length > 0) {
                Intent intent = new Intent();
                setResult(6123, intent);
                finish();
            }
        }
    };

    private PictureCallback pictureCallback = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {

            // Type 1 gives a timestamped .jpg path in Pictures/SimpleCam, or null if the folder
            // can't be created.
            pictureFile = getOutputMediaFile(1);
            // Returning here skips finish, so the activity stays open with captureInProgress still
            // set.
            if (pictureFile == null) {
                Log.d("CAM", "Error creating media file, check storage permissions: ");
                return;
            }

            try {
                // write image data to a file
                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();

                // release camera before onscreen info is cleared
                releaseCamera();

                // clear all views from screen
                previewContainer.removeAllViews();

                // ensure we no longer represent a camera preview...
                preview = null;

                // Opened only after the stream is closed, because ExifInterface reads and rewrites
                // the file by its path.
                ExifInterface ei = new ExifInterface(pictureFile.getAbsolutePath());

                ei.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
                ei.saveAttributes();

                Log.d("CAM orient exif", "orient " + exifOrientation + " exif " + ei.getAttribute(ExifInterface.TAG_ORIENTATION));
                Intent intent = new Intent();
                intent.putExtra("FILE_DESCRIPTION", "");
                intent.putExtra("FILE_NAME", pictureFile.getAbsolutePath());
                // 5123 carries the absolute path and an empty description; if an IOException is
                // thrown first, no result is set and the activity's default result stands.
                setResult(5123, intent);

            } catch (FileNotFoundException e) {
                Log.d("CAM", "File not found: " + e.getMessage());

            } catch (IOException e) {
                Log.d("CAM", "Error accessing file: " + e.getMessage());
            }
            // Runs after success and after either caught exception alike.
            finish();


        }

    };

    /**
     * Shows the row matching the angle, rebinds the button fields to that row's views and marks
     * the current mode: with 1230 the image switch is green and disabled, otherwise the video
     * switch is. Listeners are attached again at the end because the fields may now point at
     * different views.
     */
    private void updateLayoutForRotation(int rotation) {

        if (isLandscapeAngle(rotation)) {

            layoutLandscape.setVisibility(View.VISIBLE);
            layoutPortrait.setVisibility(View.GONE);
            layoutLandscape270.setVisibility(View.GONE);
            okButton = (ImageButton) findViewById(R.id.OKbutton_l);
            galleryButton = (ImageButton) findViewById(R.id.galleryButton_l);
            videoSwitchButton = (ImageButton) findViewById(R.id.switchVideoButton_l);
            imageSwitchButton = (ImageButton) findViewById(R.id.switch_image_button_l);
            cancelButton = (ImageButton) findViewById(R.id.cancel_button_l);
            if (requestCode == 1230) {
                videoSwitchButton.setBackgroundResource(R.drawable.btn_transp_white);
                imageSwitchButton.setBackgroundResource(R.drawable.btn_transp_green);
                imageSwitchButton.setEnabled(false);
            } else {
                videoSwitchButton.setBackgroundResource(R.drawable.btn_transp_green);
                imageSwitchButton.setBackgroundResource(R.drawable.btn_transp_white);
                videoSwitchButton.setEnabled(false);
            }

        } else if (isPortraitAngle(rotation)) {
            // Lets the next landscape reading on either side count as a change and update EXIF.
            lastRotation = 0;
            layoutLandscape.setVisibility(View.GONE);
            layoutPortrait.setVisibility(View.VISIBLE);
            layoutLandscape270.setVisibility(View.GONE);
            okButton = (ImageButton) findViewById(R.id.OKbutton);
            galleryButton = (ImageButton) findViewById(R.id.galleryButton);
            videoSwitchButton = (ImageButton) findViewById(R.id.switchVideoButton);
            imageSwitchButton = (ImageButton) findViewById(R.id.switch_image_button);
            cancelButton = (ImageButton) findViewById(R.id.cancel_button);
            if (requestCode == 1230) {
                videoSwitchButton.setBackgroundResource(R.drawable.btn_transp_white);
                imageSwitchButton.setBackgroundResource(R.drawable.btn_transp_green);
                imageSwitchButton.setEnabled(false);
            } else {
                videoSwitchButton.setBackgroundResource(R.drawable.btn_transp_green);
                imageSwitchButton.setBackgroundResource(R.drawable.btn_transp_white);
                videoSwitchButton.setEnabled(false);
            }
        }

        else if (isReversedLandscapeAngle(rotation)) {
            layoutLandscape.setVisibility(View.GONE);
            layoutPortrait.setVisibility(View.GONE);
            layoutLandscape270.setVisibility(View.VISIBLE);
            okButton = (ImageButton) findViewById(R.id.OKbutton_l270);
            galleryButton = (ImageButton) findViewById(R.id.galleryButton_l270);
            videoSwitchButton = (ImageButton) findViewById(R.id.switchVideoButton_l270);
            imageSwitchButton = (ImageButton) findViewById(R.id.switch_image_button_l270);
            cancelButton = (ImageButton) findViewById(R.id.cancel_button_l270);
            if (requestCode == 1230) {
                videoSwitchButton.setBackgroundResource(R.drawable.btn_transp_white);
                imageSwitchButton.setBackgroundResource(R.drawable.btn_transp_green);
                imageSwitchButton.setEnabled(false);
            } else {
                videoSwitchButton.setBackgroundResource(R.drawable.btn_transp_green);
                imageSwitchButton.setBackgroundResource(R.drawable.btn_transp_white);
                videoSwitchButton.setEnabled(false);
            }
        }

        // attach listeners each time layout is updated
        if (fromSimplePhone)
        {
            // INVISIBLE, so the buttons keep their space in the layout.
            galleryButton.setVisibility(View.INVISIBLE);
            // The gallery and video-switch buttons are hidden on every layout update while the
            // extra is true.
            videoSwitchButton.setVisibility(View.INVISIBLE);
        }
        okButton.setOnClickListener(shutterClickListener);
        galleryButton.setOnClickListener(galleryClickListener);
        videoSwitchButton.setOnClickListener(videoSwitchClickListener);
        imageSwitchButton.setOnClickListener(imageSwitchClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
    }

    private boolean isLandscapeAngle(int rotation) {
        // Each range spans 40 degrees either side of its centre: 90 here, 270 for reversed
        // landscape, and 0 (wrapping past 360) for portrait.
        return (rotation >= 50 && rotation <= 130);
    }

    private boolean isReversedLandscapeAngle(int rotation) {
        return (rotation >= 230 && rotation <= 310);
    }

    private boolean isPortraitAngle(int rotation) {
        return ((rotation >= 320 && rotation <= 360) || (rotation >= 0 && rotation <= 40));
    }

    /**
     * Finds best preview size for this device and camera combination
     * For now we just take the max available size.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        // An empty list throws from get(0). A size replaces the best only if its height is no
        // smaller and its width strictly larger; for 640x480, 1280x720, 1920x1080 the result is
        // 1920x1080.
        Camera.Size best = sizes.get(0);
        for (Camera.Size destSize : sizes) {
            if (destSize.height >= best.height && destSize.width > best.width) {
                best = destSize;
            }
        }
        return best;
    }

    /**
     * Opens camera and initialises the preview.
     */
    private void initCameraPreview() {

        // Also run from onResume and onActivityResult to reopen after a release.
        camera = openCamera();
        // openCamera has already set 56632 and finished; a preview needs an open camera.
        if (camera == null) {
            return;
        }

        // The preview starts the camera itself once its surface is created.
        preview = new CameraPreview(this, camera);

        // show the preview, in place of one left from before a pause
        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        // Clears the view left by an earlier call before adding the new one.
        previewContainer.removeAllViews();
        previewContainer.addView(preview);

        // pass through touch events on the background of preview
        previewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });
    }


    private Camera openCamera() {
        Camera cam = null;

        try {
            // Frees whatever camera the static field still holds before a new one is opened.
            releaseCamera(); // ensure any other clients have released the camera
            cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);

        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
            // On failure the caller gets 56632, the activity finishes and null is returned.
            setResult(56632);
            finish();

        }
        return cam;
    }

    /**
     * The null check makes repeat calls harmless. The surface callback is removed before release,
     * so a later surfaceDestroyed from this preview does not reach releaseCamera again.
     */
    private void releaseCamera() {
        if (camera != null) {

            camera.setPreviewCallback(null);

            // stop the processing of frames
            camera.stopPreview();

            // remove surface callback
            preview.getHolder().removeCallback(preview);

            // release camera resources
            camera.release();

            // for sanity set to null
            camera = null;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After onPause has released the camera this reopens it; on first start onCreate has
        // already opened it.
        if (camera == null)
            initCameraPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing here frees the camera whenever the activity leaves the foreground.
        releaseCamera();
    }

    /**
     * Camera preview class.
     */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * A separate reference captured at construction; each initCameraPreview builds a new
         * preview holding the newly opened camera.
         */
        private Camera camera;
        private SurfaceHolder holder;

        public CameraPreview(Context context, Camera camera) {
            super(context);

            this.camera = camera;

            // register for surface callbacks
            holder = getHolder();
            holder.addCallback(this);
            // SURFACE_TYPE_PUSH_BUFFERS is required for camera previews on older Android versions
            // and ignored on newer ones.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            try {
                // The display is attached and the largest preview size applied before
                // startPreview.
                camera.setPreviewDisplay(holder);

                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                Camera.Size optimalSize = choosePreviewSize(sizes);
                parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                camera.setParameters(parameters);
                camera.startPreview();

            } catch (IOException e) {
                Log.d("TAG", "Error setting camera preview: " + e.getMessage());
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Losing the surface releases the camera the same way onPause does.
            releaseCamera();

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // A missing surface makes a preview restart impossible, so the change is ignored.
            if (this.holder.getSurface() == null) {
                // preview surface does not exist
                return;
            }
            try {
                // Stopping may fail if the preview never started; the error is only logged and the
                // restart still goes ahead.
                camera.stopPreview();

            } catch (Exception e) {
                Log.d("CAM", "error stopping");
            }

            try {

                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                Camera.Size optimalSize = choosePreviewSize(sizes);
                parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                camera.setParameters(parameters);
                camera.setPreviewDisplay(this.holder);
                camera.startPreview();

            } catch (Exception e) {
                Log.d("CAM", "Error starting camera preview: " + e.getMessage());
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("CAM", "CAMERA RESULT ");

        // Only request 1123 is handled. Result 1123 passes the file name and description on under
        // the same code; 3123 finishes without setting a result; any other result reopens the
        // preview and lets the shutter work again.
        if (requestCode == 1123) {
            if (resultCode == 1123) {
                Log.d("CAM orient", " set orient " + exifOrientation);
                Intent intent = new Intent();
                intent.putExtra("FILE_NAME", data.getStringExtra("FILE_NAME"));
                intent.putExtra("FILE_DESCRIPTION", data.getStringExtra("FILE_DESCRIPTION"));
                setResult(1123, intent);
                finish();
            } else if (resultCode == 3123) {
                finish();
            } else {
                initCameraPreview();
                captureInProgress = false;
            }
        }
    }

    /**
     * Creates the output file for an image (type 1) or a video (type 2).
     */
    private static File getOutputMediaFile(int type) {

        // To be safe, you should check that the SDCard is mounted using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/"+"SimpleCam");


        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // mkdirs failing returns null, which pictureCallback treats as a failed capture.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("SimpleCam", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name is stamped to the second; type 1 gives a .jpg, type 2 an .mp4, and any other
        // type returns null.
        File mediaFile;
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "sync_IMG_" + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "sync_VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    // Disable the back key
    @Override
    public void onBackPressed() {

    }

}
