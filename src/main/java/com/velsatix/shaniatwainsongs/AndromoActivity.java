package com.velsatix.shaniatwainsongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout, puts its toolbar up as the action bar
 * and tells the screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent to go up to: one of its getParentClassNamesArray()
     * entries that is not the activity itself.
     */
    public static class ParentChecker {
        public boolean check(AndromoActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) return false;
            String ownName = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String className : classNames) {
                if (className != null && className.length() > 0 && !ownName.equals(prefix + className)) {
                    return true;
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Once the screen has built its views, tells it the toolbar's colour (the theme's colorPrimary)
     * and the colour of the toolbar's title text; -1 stands for a colour it has none of.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.colorOf(getTheme(), R.attr.colorPrimary, -1),
                    ThemeUtils.colorOf(toolbar.getContext().getTheme(), android.R.attr.textColorPrimary, -1));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (toolbar != null) toolbar.setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideSubmenuParent) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
