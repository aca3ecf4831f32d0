/*
 * An abstract base activity. onCreate calls the subclass's setContentView hook, then sets up the
 * toolbar and up arrow from the subclass's answers. onPostCreate reads the toolbar's colours,
 * reports them, and schedules onDelayedAdLoad three seconds later; onDestroy cancels that. Up
 * navigation resolves the parent with findParent, which checks each named class against the
 * package manager.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lays the screen out through the setContentView() hook, puts the
 * layout's toolbar in place of the action bar, hands the toolbar's colours to
 * onToolbarSwatchReady once the screen is built, asks for a second ad load a little later, and
 * takes the up button to the screen's parent when one is reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 3000;

    /**
     * Created on the thread that constructs the activity, normally the main thread, so
     * delayedAdLoad runs there.
     */
    private final Handler handler = new Handler();
    private Toolbar toolbar;

    /**
     * The isFinishing check skips the callback when the screen is closing but onDestroy has not
     * yet removed it.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Finds a screen's parent among the classes it names and keeps the answer, so a screen asks
     * the package manager only once per theme.
     */
    public static class ParentChecker {
        /**
         * Null at first, so the first call always does the lookup; after that a different theme
         * triggers a new lookup.
         */
        private String checkedTheme;
        private boolean reachable;

        public boolean isReachable(MivorioActivity activity, String theme) {
            if (!theme.equals(checkedTheme)) {
                reachable = findParent(activity) != null;
                checkedTheme = theme;
            }
            return reachable;
        }
    }

    /**
     * The first class the screen names as a parent that this package declares as an activity, the
     * screen itself left out; null when there is none.
     */
    static ComponentName findParent(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();

        if (names != null) {
            for (String name : names) {
                // Each name is paired with this app's package by ComponentName, so it must be a
                // fully qualified class name.
                if (name != null && name.length() > 0 && !name.equals(activity.getClass().getName())) {
                    ComponentName component = new ComponentName(activity, name);
                    try {
                        // getActivityInfo throws NameNotFoundException for a class not declared as
                        // an activity, so reaching the return means the target is declared.
                        activity.getPackageManager().getActivityInfo(component, 0);
                        return component;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not part of this app; try the next one.
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lays the screen out, normally by calling setContentView with its layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the activities this screen may go up to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * When true, the status bar takes the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, because the toolbar exists only once the layout is
        // set.
        setContentView();

        if (isToolbarEnabled()) {
            // A layout with no view with the id toolbar leaves toolbar null, and that also skips
            // the swatch step in onPostCreate.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // Detail screens show the up arrow even when no parent is reachable;
                    // onOptionsItemSelected then only finishes the screen.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
    }

    /**
     * Runs after the screen's own onCreate, so its views exist when the swatch arrives. The swatch
     * is the toolbar's background colour, or Color.WHITE (-1) for none; the text colour is the
     * toolbar theme's primary text colour, also Color.WHITE when the theme sets none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            // Only a plain ColorDrawable background gives a colour; gradients, images or no
            // background keep the white default.
            int swatchColor = Color.WHITE;
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                swatchColor = ((ColorDrawable) background).getColor();
            }

            // Resolved against the toolbar's own context, so a theme set on the toolbar takes
            // effect over the activity's.
            TypedArray values = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            int textColor = values.getColor(0, Color.WHITE);
            values.recycle();

            // White also means no colour here, so a toolbar that is truly white never tints the
            // status bar; setStatusBarColor exists only from Lollipop onward.
            if (getHandleCustomWindowColor() && swatchColor != Color.WHITE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(swatchColor);
            }
            onToolbarSwatchReady(swatchColor, textColor);
        }
        // Posted even without a toolbar, so every screen gets the delayed ad callback.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops onDelayedAdLoad from running on a destroyed screen when it
        // closes within the three seconds.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Called a few seconds after the screen is created, for a second try at its ad.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the screen's options menu after the screen has inflated its items. With showIcons
     * the overflow menu shows the items' icons too.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showIcons) {
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(showIcons);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen where one is reachable, and otherwise just closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // findParent, with its package manager lookups, is called only when the subclass says
            // a parent is reachable.
            ComponentName parent = isParentReachable() ? findParent(this) : null;
            if (parent != null) {
                Intent intent = new Intent();
                intent.setComponent(parent);
                // CLEAR_TOP reuses a parent already on the back stack and removes the screens
                // above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // finish also runs after startActivity, so this screen leaves the stack in every case.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
