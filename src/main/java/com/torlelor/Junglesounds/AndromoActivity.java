/*
 * Gives every screen the same start: the subclass's layout goes in first, its toolbar (when
 * enabled and present) becomes the action bar, and Up is shown for detail screens or when
 * isParentReachable says so. After creation, the theme's primary colour goes to
 * onToolbarSwatchReady. Menus finished through the three-argument onCreateOptionsMenu get their
 * icons tinted with the toolbar theme's text colour. Up, when chosen, simply finishes the
 * activity.
 */
package com.torlelor.Junglesounds;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the toolbar, and hands the theme's toolbar
 * colours to `onToolbarSwatchReady`. Subclasses supply their layout and their place among the
 * app's activities.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any of an activity's parent screens is installed, so the toolbar can offer Up.
     */
    public static class ParentChecker {
        /**
         * Each short name is made a full class name by prefixing the package, so with package p
         * and name Foo it checks p.Foo; the first one declared as an activity gives true.
         */
        public boolean isReachable(AndromoActivity activity, String variant) {
            PackageManager pm = activity.getPackageManager();
            String prefix = activity.getPackageName() + ".";
            for (String className : activity.getParentClassNamesArray()) {
                // The activity's own class is skipped, so a screen never counts as its own parent.
                if (!(prefix + className).equals(activity.getClass().getName())) {
                    try {
                        // Throws NameNotFoundException for a class not declared as an activity of
                        // this package, and the loop goes on to the next name.
                        pm.getActivityInfo(new ComponentName(activity, prefix + className), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            // Also the answer for an empty array.
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Runs first in onCreate; the layout it sets must hold R.id.toolbar for the toolbar to become
     * the action bar.
     */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which finds nothing before a layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // Without the view, any action bar from the window theme stays in use, and it may be
            // null.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // A detail screen always gets Up; any other screen gets it only when a parent activity is
        // reachable.
        if ((actionBar != null) && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onCreate and any restore of saved state, so the subclass's views
        // exist when the hook is called.
        super.onPostCreate(savedInstanceState);
        // The theme's primary colour is the toolbar's; -1 lets the subclass use the toolbar theme's
        // text colour.
        onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
    }

    /**
     * Without an action bar the title goes to the activity itself.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Empty by default; subclasses colour their views here.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    }

    /**
     * Called when an ad slot may be filled later than at creation; ads are not shown here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a subclass's options menu. Unless `keepIconColors` is set, the item icons take the
     * toolbar theme's text colour so they read on the toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors) {
            // 0 means the theme names no toolbar theme, and the icons keep their own colours.
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, theme));
                for (int i = 0; i < menu.size(); i++) {
                    Drawable icon = menu.getItem(i).getIcon();
                    if (icon != null) {
                        // mutate gives the icon its own drawable state, so the tint does not
                        // spread to other uses of the same resource.
                        icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity, returning to whatever lies below it in the back stack rather
        // than starting a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
