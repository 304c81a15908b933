package com.dralerio.lagureggaecoverterbaru;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: it sets the content view, shows the toolbar (the window's action bar) with its title
 * and colours, navigates Up to the parent screen and loads the ads after a delay.
 */
public abstract class AndromoActivity extends Activity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    /**
     * Ads load one second after onCreate through this runnable; onDestroy removes it, so it never
     * runs for a finished screen.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Compares the app's theme name with a style name, such as "material".
     */
    public static class EmbedStyle {
        public boolean isStyle(Context context, String style) {
            int theme = ResourceHelper.getDefaultTheme(context);
            // A theme id of 0 names no resource and counts as no match. Only the entry name is
            // lower-cased, so style has to be passed in lower case to match.
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(style);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar's background and text colours are known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
        AdLoader.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * Sets up the toolbar once the subclass has built its views, so they can take the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else {
                // Up shows only when a parent is reachable and there is somewhere to go: a detail
                // screen, or at least one parent class name.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable()
                        && (isDetailActivity() || getParentClassNamesArray().length > 0));
                int background = ThemeUtils.resolveColor(this, android.R.attr.colorPrimary);
                int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
                // When the theme sets no toolbar_theme, -1 is passed, which as an ARGB colour is
                // 0xFFFFFFFF, opaque white.
                int text = toolbarTheme != 0
                        ? ThemeUtils.getColorFromTheme(ThemeUtils.resolveTheme(this, toolbarTheme)) : -1;
                if (getHandleCustomWindowColor()) {
                    getWindow().setStatusBarColor(background);
                }
                onToolbarSwatchReady(background, text);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the ad load if it has not run yet, so it cannot fire after the screen is gone.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu that the subclass inflated.
     *
     * @param upOnly true to keep only the Up button: the subclass's items are removed
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean upOnly) {
        // The Up button comes from the action bar's display options, not from the menu, so it
        // stays after the clear.
        if (upOnly) {
            menu.clear();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Starts the first parent class that loads, in array order. CLEAR_TOP closes the
            // screens above an existing instance of it. This screen finishes even when no name
            // loads.
            for (String name : getParentClassNamesArray()) {
                try {
                    startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the platform's retain call to a hook that subclasses override; by default nothing
        // is kept.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
