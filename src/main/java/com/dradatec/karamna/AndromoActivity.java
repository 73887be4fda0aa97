package com.dradatec.karamna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: sets the screen's layout and title, the toolbar, the navigation drawer
 * listing the screens of activity_000_classes, the theme colours and the content ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Whether a screen shows ads: "none" never does.
     */
    public static class AdPolicy {
        public boolean isAllowed(Context context, String policy) {
            return policy != null && !"none".equals(policy);
        }
    }

    private DrawerLayout drawerLayout;

    /** The class names of all screens, in navigation order. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract String getAnalyticsCategory();

    protected abstract boolean isAdAllowed();

    /** Sets the screen's layout. */
    protected abstract void initContentView();

    /** Whether the navigation drawer can be opened; its list is filled either way. */
    protected boolean isDrawerEnabled() {
        return true;
    }

    /** Screens that take the theme's colours override this; -1 means the toolbar theme's colour. */
    protected void applyThemeColor(int backgroundColor, int foregroundColor) {
    }

    public void loadContentAd() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.prepare(this);
        initContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setTitle(getActivityTitle());
        setUpDrawer();
        if (isAdAllowed()) {
            loadContentAd();
        }
    }

    /** The theme's colours go to the screen once its own onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this instanceof ActivityCallbacks.ColorListener) {
            applyThemeColor(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    private void setUpDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView list = (ListView) findViewById(R.id.drawer_list);
        if (list == null) {
            return;
        }
        final String[] classes = getActivityClasses();
        List<String> labels = new ArrayList<String>();
        for (String className : classes) {
            labels.add(getScreenLabel(className));
        }
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
                if (!classes[position].equals(getClass().getName())) {
                    startActivity(new Intent().setClassName(AndromoActivity.this, classes[position]));
                }
            }
        });
        if (drawerLayout != null) {
            boolean enabled = isDrawerEnabled();
            drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && enabled) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** The screen's label in the manifest, or its class name when it is not there. */
    private String getScreenLabel(String className) {
        try {
            return getPackageManager().getActivityInfo(new ComponentName(this, className), 0)
                    .loadLabel(getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return className;
        }
    }

    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The options shared by all screens; the screen has inflated its own menu before. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && drawerLayout != null && isDrawerEnabled()) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackScreen(this, getAnalyticsCategory() + ": " + getActivityTitle());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.stopTracking(this);
    }
}
