/*
 * Settings screen that hosts PodcastPreferencesFragment inside its own layout. It uses the
 * layout's toolbar as the action bar, with an up arrow that closes the screen, and reports screen
 * start and stop to Analytics. The static getDefaultPlayMode lets other code read the chosen play
 * mode without opening this screen.
 */
package com.dradatec.karamna;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

@SuppressWarnings("deprecation")
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the DEFAULT_PLAY_MODE key from the default shared preferences, the same key the
     * settings fragment's list edits. Falls back to STREAM when the key is unset. The stored value
     * must be a PlayerType constant name.
     */
    public static PlayerType getDefaultPlayMode(final Context context) {
        PlayerType defaultPlayMode = PlayerType.STREAM;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if(pref != null) {
            defaultPlayMode = PlayerType.valueOf(pref.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }
        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.prepare(this);
        setContentView(R.layout.podcast_preferences_layout);
        // Uses replace rather than add, so a re-created activity ends with a single fragment in
        // the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.trackScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        AdManager.release(this);
        Analytics.stopTracking(this);
    }
}
