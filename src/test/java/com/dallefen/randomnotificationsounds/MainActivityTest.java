/*
 * Robolectric tests that drive the settings screen through its list entries as a user would, then
 * check what lands in shared preferences, which screens start and which files exist. setUp builds
 * MainActivity through its lifecycle so the SettingsFragment sits in android.R.id.content, and
 * keeps the same private preferences file the app writes. tap finds an entry by matching the
 * adapter's items against the fragment's Preference objects. The blacklist helper installs a fake
 * package before opening the picker, so checkbox clicks can be compared with the stored
 * comma-joined package list.
 */
package com.dallefen.randomnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 9, the start, with the sound files it chooses, and job 8, the blacklist picker. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private PreferenceFragment fragment;
    private SharedPreferences sharedPreferences;

    @Before
    public void setUp() {
        // setup runs the activity up to resumed, so the fragment transaction has committed and its
        // view exists before tap looks up the list.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        sharedPreferences = activity.getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE);
    }

    /** Taps the entry with this key in the settings list, as a user does. */
    private void tap(String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity with the fragment's own Preference object; the position counts
            // every row the adapter shows, including category rows.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                // Clicking the row routes through the preference's own click handling, the same
                // path a touch takes.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No entry " + key);
    }

    private Set<String> chosenSounds() {
        return sharedPreferences.getStringSet("selected_audio_files_to_play", new HashSet<String>());
    }

    @Test
    public void settingsScreenSetsWhatTheServiceReadsAndOpensTheOtherScreens() {
        tap("shuffleMode");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("shuffleMode", false));
        // blacklistEnable is never tapped, so this checks the default value that the screen writes
        // into the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("blacklistEnable", false));

        tap("recentCreatedSounds");
        // getNextStartedActivity pops the recorded Intent, so each check sees only the screen
        // started by the tap just before it.
        assertEquals(RecentCreatedSounds.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap("notificationAccess");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pickedSoundIsCopiedIntoOurFilesAndChosen() throws Exception {
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        // The shadow resolver serves three known bytes for this Uri, so the copy's length can be
        // checked afterwards.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));

        tap("chooseSounds");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("audio/*", request.getType());
        // A cancelled result must add nothing; the OK result then carries one Uri in setData,
        // which exercises the path without ClipData.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(chosenSounds().isEmpty());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, chosenSounds().size());
        File copy = new File(chosenSounds().iterator().next());
        // The stored path must point at a copy directly inside getFilesDir, not at the content
        // Uri.
        assertEquals(activity.getFilesDir(), copy.getParentFile());
        assertEquals(3, Files.readAllBytes(copy.toPath()).length);

        // Removal must clear the set and also delete the copied file from disk.
        tap("removeSounds");
        assertTrue(chosenSounds().isEmpty());
        assertFalse(copy.exists());
    }

    /** Opens the blacklist picker with com.x installed and gives com.x's checkbox. */
    private CheckBox blacklistCheckBoxOfComX() {
        // Installing com.x in the shadow package manager makes getInstalledApplications list it
        // for the picker.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.x";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.x";
        shadowOf(activity.getPackageManager()).installPackage(info);

        tap("blacklistedApps");
        // getLatestDialog gives the MaterialDialog the tap showed; its custom view is the ListView
        // built in the click handler.
        ListView list = (ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        int position = 0;
        // The order of installed apps is not fixed, so the position is searched; com.x was
        // installed just above, so the walk ends on it.
        while (!"com.x".equals(((ApplicationInfo) list.getAdapter().getItem(position)).packageName)) {
            position++;
        }
        // getView builds a fresh row bound to the stored state; clicks on its cb_app box are what
        // update the stored list.
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.cb_app);
    }

    @Test
    public void blacklistPickerStoresCheckedPackages() {
        CheckBox checkBox = blacklistCheckBoxOfComX();
        checkBox.performClick();
        // Checking stores the bare package name; unchecking the only entry then leaves an empty
        // string, not a missing key.
        assertEquals("com.x", sharedPreferences.getString("selected_blacklisted_app_names", null));
        checkBox.performClick();
        assertEquals("", sharedPreferences.getString("selected_blacklisted_app_names", null));
    }

    @Test
    public void blacklistPickerMatchesWholePackageNamesAndOldEntries() {
        // com.x.pro begins with com.x, so an unchecked box shows that whole names are compared; a
        // new check is appended after the existing entry with a comma.
        sharedPreferences.edit().putString("selected_blacklisted_app_names", "com.x.pro").commit();
        CheckBox checkBox = blacklistCheckBoxOfComX();
        assertFalse(checkBox.isChecked());
        checkBox.performClick();
        assertEquals("com.x.pro,com.x", sharedPreferences.getString("selected_blacklisted_app_names", null));

        // An entry stored in the old ApplicationInfo form, followed by a plain package name.
        sharedPreferences.edit().putString("selected_blacklisted_app_names", "ApplicationInfo{1a2b com.x},com.y").commit();
        // The picker is reopened so the row reads the new value: the old-form entry must count as
        // checked for com.x, and unchecking drops that entry while keeping com.y.
        checkBox = blacklistCheckBoxOfComX();
        assertTrue(checkBox.isChecked());
        checkBox.performClick();
        assertEquals("com.y", sharedPreferences.getString("selected_blacklisted_app_names", null));
    }
}
