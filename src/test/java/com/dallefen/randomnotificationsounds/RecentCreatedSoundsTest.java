/*
 * Robolectric tests for the history screen. setUp installs two labelled packages and clears the
 * static history; open fills it with package,time entries and starts the activity; act taps a row
 * and then one action in the MaterialDialog that opens. The tests check row order and filtering,
 * the empty view, the help dialog and the up button, and that the two actions blacklist the
 * package or drop the entry from the history list itself.
 */
package com.dallefen.randomnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6 and 7: the Recently Created Sounds screen and what a tap on an entry offers. */
@RunWith(RobolectricTestRunner.class)
public class RecentCreatedSoundsTest {
    private RecentCreatedSounds activity;
    private ListView list;

    @Before
    public void setUp() {
        for (String pack : new String[]{"com.a", "com.b"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pack;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pack;
            // A fixed label per package lets rows be checked for App com.a and App com.b.
            info.applicationInfo.nonLocalizedLabel = "App " + pack;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        NotificationListenerGlobalVars.recentCreatedSounds.clear();
    }

    private void open(String... history) {
        // Filled before the activity is built, since the screen reads the list while it is set up.
        NotificationListenerGlobalVars.recentCreatedSounds.addAll(Arrays.asList(history));
        activity = Robolectric.buildActivity(RecentCreatedSounds.class).setup().get();
        list = (ListView) activity.findViewById(R.id.recentlyCreatedSoundsListView);
    }

    private String text(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private int emptyViewVisibility() {
        return activity.findViewById(R.id.recentlyCreatedSoundsEmptyRL).getVisibility();
    }

    /** Taps the entry at this position, then the action at which in the dialog that opens. */
    private void act(int position, int which) {
        list.performItemClick(null, position, position);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Runs pending main-looper work so the dialog's item rows exist before getChildAt looks
        // for them.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getRecyclerView().getChildAt(which).performClick();
    }

    @Test
    public void listsHistoryNewestFirstWithHelpAndUp() {
        open("com.a,12/1/2026 10:00:00", "com.gone,12/1/2026 10:00:30", "com.b,12/1/2026 10:01:00");

        assertEquals("Recently Created Sounds", activity.getSupportActionBar().getTitle().toString());
        // com.gone is not installed and gets no row, so three entries give two rows, and the
        // newest entry, last in the list, comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("App com.b", text(0, R.id.app_name));
        assertEquals("com.b", text(0, R.id.app_package));
        assertEquals("12/1/2026 10:01:00", text(0, R.id.app_time));
        assertEquals("12/1/2026 10:00:00", text(1, R.id.app_time));
        assertEquals(View.GONE, emptyViewVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals("What is this?", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyViewShowsOnEmptyHistoryAndAfterLastRemoval() {
        open();
        // With no history the empty view shows.
        assertEquals(View.VISIBLE, emptyViewVisibility());

        open("com.a,12/1/2026 10:00:00");
        // Action 1 removes the only entry, so the static history empties and the empty view shows
        // again.
        act(0, 1);
        assertTrue(NotificationListenerGlobalVars.recentCreatedSounds.isEmpty());
        assertEquals(View.VISIBLE, emptyViewVisibility());
    }

    @Test
    public void entryCanBeBlacklistedOnceOrRemovedFromHistory() {
        open("com.a,12/1/2026 10:00:00", "com.gone,12/1/2026 10:00:30", "com.b,12/1/2026 10:01:00");

        // Row 1 is com.a; blacklisting it twice must still store com.a only once.
        act(1, 0);
        act(1, 0);
        assertEquals("com.a", RuntimeEnvironment.getApplication().getSharedPreferences("com.dallefen.randomnotificationsounds",
                Context.MODE_PRIVATE).getString("selected_blacklisted_app_names", null));

        // Removing row 1 drops only com.a from the static list, keeping the uninstalled com.gone
        // entry, and the adapter shrinks to the com.b row.
        act(1, 1);
        assertEquals(Arrays.asList("com.gone,12/1/2026 10:00:30", "com.b,12/1/2026 10:01:00"),
                NotificationListenerGlobalVars.recentCreatedSounds);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("com.b", text(0, R.id.app_package));
    }
}
