/*
 * Shows the recently created notification sounds held in
 * NotificationListenerGlobalVars.recentCreatedSounds, with a toolbar offering a help item and an
 * up arrow. onCreate binds that shared list to a RecentCreatedSoundsAdapter and reveals the
 * empty-state layout when the list has no entries.
 */
package com.dallefen.randomnotificationsounds;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;

public class RecentCreatedSounds extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_created_sounds);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.recently_created_sounds_toolbar);
        setSupportActionBar(myToolbar);
        setTitle("Recently Created Sounds");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(R.id.recentlyCreatedSoundsListView);
        RelativeLayout noRecentCreatedSounds = (RelativeLayout) findViewById(R.id.recentlyCreatedSoundsEmptyRL);

        // The adapter receives the shared list itself, along with the list view and the
        // empty-state layout.
        RecentCreatedSoundsAdapter listAdaptor = new RecentCreatedSoundsAdapter(this, R.layout.app_list_view, NotificationListenerGlobalVars.recentCreatedSounds, listView, noRecentCreatedSounds);
        listView.setAdapter(listAdaptor);

        // Checked once, when the screen is created.
        if (NotificationListenerGlobalVars.recentCreatedSounds.isEmpty()) {
            noRecentCreatedSounds.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recently_created_sounds_toolbar_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_help:
                // The help text's "last twenty" matches the cap the player service applies when
                // adding entries.
                new MaterialDialog.Builder(this)
                        .title("What is this?")
                        .content("Here you can see the last twenty created notification sounds, which app made the sound and the time created. Clicking on one gives you the option to blacklist the app and clear that entry from history. This is especially usefully when hunting down an app making many notification sounds.")
                        .positiveText("OK")
                        .show();
                return true;
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
