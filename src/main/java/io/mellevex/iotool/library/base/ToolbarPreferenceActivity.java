/*
 * A PreferenceActivity that routes its content view, menu inflater, action bar and lifecycle calls
 * through an AppCompatDelegate, so it can host an AppCompat Toolbar. It puts one toolbar above the
 * preference list and another at the top of each nested preference screen's dialog. Every override
 * reaches the same delegate through getDelegate, which creates it on first use. In onCreate the
 * delegate must install its view factory and run its own onCreate before super.onCreate.
 * setupToolbar runs last because it starts from the view with id android.R.id.list.
 */
package io.mellevex.iotool.library.base;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import me.fenvoza.simplephone.R;

/** Preference activity class which inserts a toolbar into its layout and
 * into the dialogs of nested preference screens.
 */
public abstract class ToolbarPreferenceActivity extends PreferenceActivity {
    /**
     * Null until the first getDelegate call; after that the one delegate serves the whole lifetime
     * of the activity.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AppCompat rule is that the view factory is installed before super.onCreate, so views
        // inflated later get AppCompat handling.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        setupToolbar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The delegate's post-create step runs only after the framework's own.
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    /**
     * The delegate owns the content view, so all three setContentView forms and addContentView go
     * through it and never reach the framework's own.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the toolbar's title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Lazy creation lets onCreate call this before any other setup; no callback is passed.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    private void setupToolbar() {
        // Climbs three levels above the list to reach the container for the toolbar, so this
        // depends on how deep the platform's preference layout nests the list.
        ViewGroup rootLayout = (ViewGroup) findViewById(android.R.id.list)
                .getParent().getParent().getParent();
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this)
                .inflate(R.layout.preferencestoolbar, rootLayout, false);
        // Index 0 puts the toolbar above every existing child.
        rootLayout.addView(toolbar, 0); // insert at top

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the Up button in the action bar.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        // Only Up is handled here; any other item goes to the framework.
        return super.onOptionsItemSelected(item);
    }

    /** Called when new preference screen is shown to generate a custom toolbar
     *  for the preference screen.
     *
     * @param preferenceScreen   The preference screen clicked
     * @param preference         The preference clicked
     * @return                   always false
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The framework's handling runs first, and its return value is ignored.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference instanceof PreferenceScreen) {
            // Only nested screens with at least one preference get a toolbar in their dialog.
            if (((PreferenceScreen) preference).getPreferenceCount() > 0) {
                showPreferenceScreenDialog((PreferenceScreen) preference);
            }
        }
        // Returning false leaves the rest of the click handling as it is.
        return false;
    }

    private void showPreferenceScreenDialog(PreferenceScreen preferenceScreen) {
        final Dialog dialog = preferenceScreen.getDialog();
        // Up to API 23 (M) the toolbar goes into the list's direct parent.
        ViewGroup rootLayout = (ViewGroup)dialog.findViewById(android.R.id.list).getParent();

        // Above API 23 the list sits one view level deeper
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            rootLayout = (ViewGroup)dialog.findViewById(android.R.id.list).getParent().getParent();

        // The parent is passed only for layout params; attaching is left to the addView below.
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this)
                .inflate(R.layout.preferencestoolbar, rootLayout, false);
        rootLayout.addView(toolbar, 0); // insert at top

        toolbar.setTitle(preferenceScreen.getTitle());
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the dialog closes only this nested screen and shows its parent again.
                dialog.dismiss();
            }
        });
    }
}
