/*
 * Shows the application's version and a credits text that scrolls by itself. onCreate fills the
 * version from the package info and registers a layout listener on the root layout. On layout,
 * that listener measures the bottom scroll offset once and starts a ScrollTimer. Each tick of the
 * timer nudges the scroll view down, and each finished run restarts the timer until the bottom is
 * reached. The nested classes reach the activity's scroller, maxScrollY and scrollAtBottom through
 * weak references. onPause stops the scrolling by setting scrollAtBottom.
 */
package me.fenvoza.library.gui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.util.Linkify;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.fenvoza.simplephone.R;
import me.fenvoza.simplephone.ui.FooterController;
import me.fenvoza.simplephone.ui.HeaderView;
import me.fenvoza.simplephone.ui.SimplePhoneActivity;

/**
 * presents information about the application - version and credits
 */
public class Info extends SimplePhoneActivity {

        private ScrollView svScroller;
        private TextView tvScrollText;
        private TextView tvInfoText;
        /**
         * -1 means the bottom offset has not been measured yet. The layout listener replaces it
         * once with content height minus viewport height.
         */
        private int maxScrollY = -1;

        /**
         * Becomes true when the credits reach maxScrollY or the activity pauses. After that, ticks
         * stop scrolling and onFinish no longer restarts the timer.
         */
        private boolean scrollAtBottom = false;
        /**
         * Sets the length of one timer run and is also the numerator of the per-tick step, so
         * raising it both lengthens runs and enlarges steps.
         */
        private static final long SCROLL_TIME_MILLIS = 4000;

        @Override
        protected void onCreate(Bundle savedInstanceState) {

                super.onCreate(savedInstanceState);
                setContentView(R.layout.info);

                HeaderView header = new HeaderView(findViewById(R.id.header_root));
                header.setBackground(getResources().getColor((SetTheme.getAttributeID(getTheme(), R.attr.dark_blue))));
                header.setTitleResource(R.string.info);
                header.setTitleIcon(R.drawable.header_icon_settings);

                FooterController footer = new FooterController(this);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        footer.hideLine(0);
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        footer.removeLine(0);
                }
                footer.disableButton(2, true);

                tvInfoText = (TextView) findViewById(R.id.tv_info_text);
                // If the package cannot be found, the catch below leaves the info text at its
                // layout value.
                try {
                        // get the package manager
                        PackageManager pm = getPackageManager();
                        // get the package info
                        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                        // Only the piece after the first colon is shown when there is one: "x:1.2"
                        // gives "v1.2", "1.2" gives "v1.2", and "a:b:c" gives "vb".
                        String[] versionSplit = pi.versionName.split(":");
                        if (versionSplit.length > 1)
                                tvInfoText.setText("v" + versionSplit[1]);
                        else
                                tvInfoText.setText("v" + pi.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                }
                svScroller = (ScrollView) findViewById(R.id.sv_credits_scroller);
                tvScrollText = (TextView) findViewById(R.id.tv_credits_text);

                // Turns web addresses in the credits text into clickable links.
                Linkify.addLinks(tvScrollText, Linkify.WEB_URLS);

                //find out max scroll y
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.activity_info_bg_root);
                ViewTreeObserver viewTreeObserver = linearLayout.getViewTreeObserver();
                // The listener holds the activity only weakly, and it fires on every global layout
                // pass, not just the first.
                viewTreeObserver.addOnGlobalLayoutListener(new Info.LayoutListener(this));

        }

        @Override
        protected void onResume() {
                super.onResume();
                adjustTextSizes(findViewById(R.id.activity_info_bg_root));
        }

        @Override
        protected void onPause() {
                // Setting the flag after super.onPause makes any running timer stop scrolling and
                // stop restarting itself.
                super.onPause();
                // stop the scroller
                scrollAtBottom = true;
        }

        /**
         * Starts the auto-scroll once the views have been measured, because heights read before
         * layout would be zero.
         */
        private static class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

                private WeakReference<Info> infoRef;

                public LayoutListener(Info i) {
                        infoRef = new WeakReference<Info>(i);
                }

                @Override
                public void onGlobalLayout() {
                        Info i = infoRef.get();
                        if (i != null) {
                                if (i.maxScrollY == -1) {
                                        // Example: content height 1200 and viewport height 500
                                        // give a maxScrollY of 700. The -1 check keeps this first
                                        // measurement even when later layouts fire.
                                        i.maxScrollY = i.svScroller.getChildAt(0).getMeasuredHeight() - i.svScroller.getHeight();
                                }
                                // Every layout pass starts another timer. With a 10 ms interval,
                                // one run gives about 400 ticks.
                                new ScrollTimer(i, SCROLL_TIME_MILLIS, 10).start();
                        }
                }
        }

        /**
         * Scrolls the credits in small steps on each tick and restarts itself when a run ends
         * before the bottom is reached.
         */
        private static class ScrollTimer extends CountDownTimer {

                private WeakReference<Info> infoRef;

                public ScrollTimer(Info i, long millisInFuture, long countDownInterval) {
                        super(millisInFuture, countDownInterval);
                        infoRef = new WeakReference<Info>(i);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                        Info i = infoRef.get();
                        if (i != null) {
                                // Long division of 4000 by the content height. For example, height
                                // 800 gives a 5 px step, while any height above 4000 gives 0, so
                                // nothing scrolls.
                                int scrollChunkSize = (int) (SCROLL_TIME_MILLIS / i.svScroller.getChildAt(0).getHeight());
                                if ((i.svScroller.getScrollY() < i.maxScrollY) && (scrollChunkSize > 0) && !i.scrollAtBottom) {
                                        i.svScroller.scrollBy(0, scrollChunkSize);
                                } else if (i.svScroller.getScrollY() >= i.maxScrollY) {
                                        // Once the offset reaches or passes maxScrollY, the flag
                                        // stops both this timer and any others that are running.
                                        i.scrollAtBottom = true;
                                }
                        }
                }

                @Override
                public void onFinish() {
                        if (infoRef.get() == null) {
                                return;
                        }
                        Info i = infoRef.get();
                        int scrollChunkSize = (int) (SCROLL_TIME_MILLIS / i.svScroller.getChildAt(0).getHeight());
                        // Restarts the same timer for another 4000 ms run under the same three
                        // conditions that guard each tick.
                        if ((i.svScroller.getScrollY() < i.maxScrollY) && (scrollChunkSize > 0) && ! i.scrollAtBottom) start();
                }
        }
}
