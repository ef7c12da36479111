/*
 * Shows one photo or video at a time from a list that joins MediaStore images with the files in
 * Pictures/SimpleCam. Buttons step through the list, delete items or hand the current path back to
 * the caller as a result. initViews starts LoadMediaTask, which queries on a background thread;
 * then, on the UI thread, it swaps in the lists, picks the starting index and shows that item. The
 * click handlers read currentPath and currentIndex against those lists. A Timer hides the controls
 * five seconds after the last step, and a touch on the media brings them back.
 */
package me.brinetra.camera;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.fenvoza.simplephone.R;

public class GalleryActivity extends CachedImageActivity {
    /**
     * Set by the background query to the names found in the SimpleCam folder.
     */
    public String[] fileNames;
    public Timer timer = new Timer();
    private ImageView imageView;
    private VideoView videoView;
    private Button deleteButton, commentButton, nextButton, prevButton, jumpButton;
    private ImageButton photoButton;
    private String fileName;
    private String currentPath;
    /**
     * Position in mediaPaths of the item on screen; a reload starts its file-name search from
     * here.
     */
    private int currentIndex = 0;
    /**
     * True when the caller wants a picture picked: delete and comment stay hidden, and the photo
     * button returns the current path.
     */
    private boolean fromSimplePhone = false;

    private ArrayList<Uri> mediaUris = new ArrayList<Uri>();
    /**
     * One id per kept MediaStore row, matching the first entries of mediaPaths; folder files come
     * after them, so an index at or past mediaIds.size() marks a plain file.
     */
    private ArrayList<String> mediaIds = new ArrayList<String>();
    private ArrayList<String> mediaPaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // A cancelled Timer can't take new tasks, so every restart builds a fresh one.
        timer = new Timer();
        timer.schedule(new HideControlsTask(this), 5000);
    }

    private void initViews() {
        setContentView(R.layout.image_detail);
        fromSimplePhone = getIntent().getBooleanExtra("From_Simple_Phone", false);
        imageView = (ImageView) findViewById(R.id.imageView);
        videoView = (VideoView) findViewById(R.id.videoInGallery);
        commentButton = (Button) findViewById(R.id.commentButton);
        deleteButton = (Button) findViewById(R.id.deleteButton);
        prevButton = (Button) findViewById(R.id.prevButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        jumpButton = (Button) findViewById(R.id.jumpButton);
        photoButton = (ImageButton) findViewById(R.id.photoButton);

        if (fromSimplePhone) {
            commentButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        }

        // MainActivity passes "" here, which skips the search and keeps the starting index.
        fileName = getIntent().getStringExtra("FILE_NAME");
        // Queries run off the UI thread; the first item is shown in onPostExecute. Until then no
        // item is current, so the buttons that need one do nothing.
        currentPath = null;
        new LoadMediaTask().execute(0);
        // The ids 1 to 6 select the cases in ButtonClickListener.onClick.
        deleteButton.setOnClickListener(new ButtonClickListener(this, 1));
        nextButton.setOnClickListener(new ButtonClickListener(this, 2));
        prevButton.setOnClickListener(new ButtonClickListener(this, 3));
        jumpButton.setOnClickListener(new ButtonClickListener(this, 4));
        commentButton.setOnClickListener(new ButtonClickListener(this, 5));
        photoButton.setOnClickListener(new ButtonClickListener(this, 6));
    }

    public void showToast(int resId, int duration) {
        View layout = getLayoutInflater().inflate(R.layout.simple_phone_toast,
                (ViewGroup) findViewById(R.id.simple_phone_toast_root));

        TextView text = (TextView) layout.findViewById(R.id.simple_phone_toast_text);
        // The size is in scaled pixels, since no unit is given.
        text.setTextSize(30);
        text.setText(resId);

        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    /**
     * @param visibility use values defined in View class {@link android.view.View}
     */
    public void setControlsVisibility(final int visibility) {
        // Posted to the UI thread because HideControlsTask calls this method from the Timer's own
        // thread, and views can only be changed on the UI thread.
        deleteButton.getHandler().post(new Runnable() {
            @Override
            public void run() {
                deleteButton.setVisibility(visibility);
                commentButton.setVisibility(visibility);
                prevButton.setVisibility(visibility);
                nextButton.setVisibility(visibility);
                jumpButton.setVisibility(visibility);
                photoButton.setVisibility(visibility);

                // Re-applies the hiding rules after the blanket change, so showing the controls
                // never reveals buttons that don't apply. With 7 items only jump stays hidden;
                // with 1 item prev, next and jump all stay hidden.
                if (fromSimplePhone) {
                    commentButton.setVisibility(View.INVISIBLE);
                    deleteButton.setVisibility(View.INVISIBLE);
                }

                if (mediaPaths.size() == 1) {
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                    jumpButton.setVisibility(View.INVISIBLE);
                }

                if (mediaPaths.size() < 10) {
                    jumpButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Showing the controls restarts the five-second countdown; hiding them stops it.
        if (visibility == View.VISIBLE) {
            restartTimer();
        } else {
            timer.cancel();
        }
    }

    private void restartTimer() {
        timer.cancel();
        timer = new Timer();
        timer.schedule(new HideControlsTask(this), 5000);
    }

    /**
     * Treats "mp4" in any case as video; every other extension is loaded as an image. For images,
     * the EXIF orientation is handed to the worker first. A missing tag makes parseInt throw, and
     * the empty catch still lets the image load.
     */
    private void showMedia(String extension) {
        if (extension.equalsIgnoreCase("mp4")) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.fromFile(new File(currentPath)));
            videoView.start();

        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            try {
                ExifInterface exif = new ExifInterface(currentPath);
                Log.e("gal", "gal " + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
                imageWorker.setOrientation(Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
            } catch (Exception e) {
            }
            imageWorker.loadImage(currentPath, imageView);

        }
    }

    private String getExtension(String path) {
        // The text after the last dot, e.g. "/x/a.JPG" gives "JPG"; with no dot, lastIndexOf is -1
        // and the whole path comes back.
        return path.substring(path.lastIndexOf(".") + 1, path.length());
    }

    /**
     * Wraps to 0 only from the last index; otherwise it steps by number or stops at the last item.
     * With 25 items and a step of 10: 3 goes to 13, 18 is clamped to 24, and 24 wraps to 0.
     */
    private void showNext(int number) {
        if (currentIndex == mediaPaths.size() - 1) {
            currentIndex = 0;
        } else if (currentIndex < mediaPaths.size() - number) {
            currentIndex = currentIndex + number;
        } else {
            currentIndex = mediaPaths.size() - 1;
        }

        currentPath = mediaPaths.get(currentIndex);
        String extension = getExtension(currentPath);
        showMedia(extension);
    }

    /**
     * Mirrors showNext: from 0 it wraps to the last index, otherwise it steps back or stops at 0.
     * With 25 items and a step of 10: 13 goes to 3, 3 goes to 0, and 0 wraps to 24.
     */
    private void showPrevious(int number) {
        if (currentIndex == 0) {
            currentIndex = mediaPaths.size() - 1;
        } else if (currentIndex >= number) {
            currentIndex = currentIndex - number;
        } else {
            currentIndex = 0;
        }

        currentPath = mediaPaths.get(currentIndex);
        String extension = getExtension(currentPath);
        showMedia(extension);
    }

    private void toggleJumpLabel() {
        // The jump label itself holds the step mode: while it reads jump10, next and prev move by
        // 1 (see inc in onClick). A tap switches all three labels to the 10-step set, or back
        // again.
        if (jumpButton.getText().toString().compareTo(getString(R.string.jump10)) == 0) {
            jumpButton.setText(R.string.jump1);
            nextButton.setText(R.string.next_10_img);
            prevButton.setText(R.string.back_10_img);
        } else {
            jumpButton.setText(R.string.jump10);
            nextButton.setText(R.string.next_img);
            prevButton.setText(R.string.back_img);
        }
    }

    private void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("FILE_NAME", currentPath);
        // Ends the screen with code 10123 and the current path in FILE_NAME.
        setResult(10123, returnIntent);
        finish();
    }

    /**
     * Items below mediaIds.size() are MediaStore rows and are deleted through the content
     * resolver. Later items are SimpleCam files and are deleted from disk. When the deleted item
     * was the last one, the index equals the new size and wraps to 0: with 5 items, deleting index
     * 4 leaves 4 items and shows index 0. An emptied list closes the screen.
     */
    private void deleteCurrent() {
        if (currentIndex < mediaIds.size()) {
            deleteFromMediaStore(mediaIds.get(currentIndex));
            mediaIds.remove(currentIndex);
        } else {
            File currentFile = new File(currentPath);
            Log.i("pic ", currentPath + " exists " + currentFile.exists() + " delete " + currentFile.delete());
        }

        mediaPaths.remove(currentIndex);

        if (mediaPaths.size() > 0) {
            if (currentIndex >= mediaPaths.size() || currentIndex < 0) {
                if (currentIndex == mediaPaths.size()) {
                    currentIndex = 0;
                } else if (currentIndex == mediaPaths.size() - 1) {
                    currentIndex = 0;
                }
            }

            currentPath = mediaPaths.get(currentIndex);
            String extension = getExtension(currentPath);
            showMedia(extension);
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout and runs the load again; the new task starts from the current index.
        initViews();
    }

    /**
     * Back is swallowed, so the screen closes only through its buttons or by emptying the list.
     */
    @Override
    public void onBackPressed() {
        //disable back press
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending hide so it doesn't run after the views are gone.
        timer.cancel();
        timer.purge();
        Log.d("CAM", "DESTROYED Gallery");
    }

    private void deleteFromMediaStore(String mediaId) {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Deletes the one external image row whose _id matches; baseUri is used only in the log
        // line.
        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[]{mediaId});
        Log.i("pic", "on activityresult Uri u " + baseUri.toString());
    }

    /**
     * Runs on the Timer's thread. It holds the activity weakly, so a pending task doesn't keep a
     * closed screen in memory.
     */
    private static class HideControlsTask extends TimerTask {
        private WeakReference<GalleryActivity> activityRef;

        public HideControlsTask(GalleryActivity act) {
            this.activityRef = new WeakReference<GalleryActivity>(act);
        }

        @Override
        public void run() {
            if (activityRef.get() == null) {
                return;
            }

            activityRef.get().setControlsVisibility(View.GONE);
        }
    }

    /**
     * One listener class serves all six buttons; the action is chosen by buttonId and the activity
     * is held weakly.
     */
    private static class ButtonClickListener implements View.OnClickListener {
        private WeakReference<GalleryActivity> activityRef;
        private int buttonId;

        public ButtonClickListener(GalleryActivity act, int id) {
            this.activityRef = new WeakReference<GalleryActivity>(act);
            buttonId = id;
        }

        @Override
        public void onClick(View view) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            GalleryActivity act = activityRef.get();
            // Single steps while the jump label reads jump10, otherwise steps of 10.
            int inc = act.jumpButton.getText().toString().compareTo(act.getString(R.string.jump10)) == 0 ? 1 : 10;
            if (act == null) {
                return;
            }
            // Before the load has shown an item there is none to step from, delete or hand back.
            if (act.currentPath == null && (buttonId < 4 || buttonId == 6 && act.fromSimplePhone)) {
                return;
            }

            switch (buttonId) {
                case 1: //delete button
                    act.deleteCurrent();
                    break;
                case 2: // next button
                    act.showNext(inc);
                    break;
                case 3: // prev
                    act.showPrevious(inc);
                    break;
                case 4: // jump
                    act.toggleJumpLabel();
                    break;
                case 5: //commentbutton
                    act.returnResult();
                    break;
                case 6: //photo button
                    // In pick mode this returns 9696 with the path, which MainActivity broadcasts;
                    // otherwise 11123 tells MainActivity to open the camera again.
                    if (act.fromSimplePhone) {
                        Intent result = new Intent();
                        result.putExtra("FILE_NAME", act.currentPath);
                        act.setResult(9696, result);
                    } else {
                        act.setResult(11123);
                    }
                    act.finish();
                    break;
                default:
                    break;
            }

            // Only the first four buttons restart the countdown; comment and photo close the
            // screen.
            if (buttonId < 5) {
                activityRef.get().restartTimer();
            }
        }
    }

    /**
     * Any touch on the media shows the controls. It returns false so the touch isn't consumed and
     * the view still gets it.
     */
    class ControlsTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setControlsVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * doInBackground and onPostExecute only forward to loadInBackground and onLoadFinished.
     */
    class LoadMediaTask extends AsyncTask<Integer, Integer, Integer> {
        // Filled on the background thread and handed to the screen in onLoadFinished, so the
        // screen's lists are read and replaced on the UI thread only.
        private final ArrayList<Uri> uris = new ArrayList<Uri>();
        private final ArrayList<String> ids = new ArrayList<String>();
        private final ArrayList<String> paths = new ArrayList<String>();
        /**
         * Read on the UI thread when the task is created, before any background work begins.
         */
        private int index = currentIndex;

        protected Integer loadInBackground(Integer... params) {
            queryMedia();
            return null;
        }

        protected void onLoadFinished(Integer imageId) {
            super.onPostExecute(imageId);
            mediaUris = uris;
            mediaIds = ids;
            mediaPaths = paths;
            currentIndex = index;
            // Same button rules as in setControlsVisibility, applied once the first item is shown.
            if (mediaPaths.size() > 0) {
                showFirstImage();
                if (mediaPaths.size() == 1) {
                    prevButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                    jumpButton.setVisibility(View.INVISIBLE);
                }

                if (mediaPaths.size() < 10) {
                    jumpButton.setVisibility(View.INVISIBLE);
                }
            } else {
                showToast(R.string.you_have_no_pictures, Toast.LENGTH_LONG);
                // 52746 makes MainActivity finish as well.
                setResult(52746);
                finish();
            }
        }

        private void queryMedia() {
            // Each load fills lists of its own, so a reload after a configuration change starts
            // again from empty ones.
            // DATA is listed third, which the getString(2) below relies on.
            final String[] columns = {MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            // Sorted by DATE_ADDED, oldest first, so index 0 is the earliest MediaStore image.
            Cursor imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED);

            if (imagecursor != null) {
                imagecursor.moveToFirst();
                for (int i = 0; i < imagecursor.getCount(); i++) {
                    imagecursor.moveToPosition(i);
                    int col = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);

                    int idcolIndex = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
                    // A row is kept only when both columns exist, so ids stays as long as the
                    // MediaStore part of paths.
                    if (idcolIndex != -1 && col != -1) {
                        ids.add(imagecursor.getString(idcolIndex));

                        // The URI is parsed from the file path text, not built from the row id.
                        uris.add(Uri.parse(imagecursor.getString(col)));
                        paths.add(imagecursor.getString(2));
                    }
                }
                imagecursor.close();
            }

            // Folder files are appended after all MediaStore rows, in whatever order File.list
            // returns them.
            File sdcardDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), "SimpleCam");
            if (sdcardDir.exists()) {
                fileNames = sdcardDir.list();
                for (int i = 0; i < fileNames.length; i++) {
                    String path = sdcardDir.getAbsolutePath() + "/" + fileNames[i];
                    paths.add(path);
                }
            }

            // Moves forward from the starting index until a path equals fileName or the last index
            // is reached. So with 3 paths and no match, index 0 ends at 2.
            if (fileName.compareTo("") != 0) {
                while (index < paths.size() - 1
                        && fileName.compareTo(paths.get(index)) != 0) {
                    index++;
                }
            }

        }

        /**
         * Touch listeners are attached only here, once there is an item that controls can act on.
         */
        private void showFirstImage() {
            if (mediaPaths.size() < 1) {
                finish();
            } else {
                currentPath = mediaPaths.get(currentIndex);
                imageView.setOnTouchListener(new ControlsTouchListener());
                videoView.setOnTouchListener(new ControlsTouchListener());
                showMedia(getExtension(currentPath));
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onLoadFinished(integer);
        }
    }
}
