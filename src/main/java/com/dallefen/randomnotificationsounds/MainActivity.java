/*
 * Hosts a preference screen that writes the values the playback service reads, and turns audio
 * picked in the system chooser into private copies whose paths are kept under one string-set key.
 * A tap on the choose entry starts a multi-select content request through the activity, so the
 * result arrives in onActivityResult, which copies each returned Uri with copy and adds the copy's
 * path to the set. The remove entry deletes every listed file and clears that set together with
 * the shuffle record. The choose entry's summary shows the sound count, refreshed on resume and
 * after removal, and the blacklist entry opens a dialog listing installed applications.
 */
package com.dallefen.randomnotificationsounds;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher: the settings that NotificationPlayerService reads, the sound files it plays, the
 * blacklist picker, the history screen and the system's notification-access screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Shared by the fragment's startActivityForResult call and the check in onActivityResult; if
     * the two differ, picked sounds are dropped.
     */
    static final int PICK_SOUNDS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start: after recreation the fragment manager already restores the
        // SettingsFragment into android.R.id.content.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, another request code or a missing Intent returns early and leaves
        // the stored set untouched.
        if (requestCode != PICK_SOUNDS_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }
        List<Uri> picked = new ArrayList<>();
        // A multi-select result carries its Uris in ClipData, while a single pick may come only
        // through getData, so both are checked; a result with neither adds nothing.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                picked.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }

        // The service plays new File(path), so each picked content: Uri is copied into our files.
        SharedPreferences sharedPreferences = getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE);
        // Copied into a new HashSet because the set that getStringSet returns must not be
        // modified, and writing back a fresh set is what makes the change stored.
        Set<String> sounds = new HashSet<>(sharedPreferences.getStringSet("selected_audio_files_to_play", new HashSet<String>()));
        for (int i = 0; i < picked.size(); i++) {
            // The name joins the current millisecond time with the loop index, so files from one
            // result differ by index, e.g. sound_<millis>_0 and sound_<millis>_1.
            File file = new File(getFilesDir(), "sound_" + System.currentTimeMillis() + "_" + i);
            try {
                copy(picked.get(i), file);
                sounds.add(file.getPath());
            } catch (IOException e) {
                Log.i("Sound not copied", String.valueOf(picked.get(i)));
                file.delete();
            }
        }
        // Written once after the loop, so one result gives one apply however many sounds were
        // picked.
        sharedPreferences.edit().putStringSet("selected_audio_files_to_play", sounds).apply();
    }

    /**
     * Streams the content behind uri into file in 8 KB chunks; openInputStream may give null,
     * which becomes an IOException so the caller's cleanup handles it.
     */
    private void copy(Uri uri, File file) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("No stream for " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end; only the count actually read is written, since the last
            // chunk is usually shorter than the buffer.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Splits a comma-joined stored list; for example "com.y,com.x" gives {"com.y", "com.x"}.
     */
    public static String[] convertStringToArray(String str) {
        // Both null and "" give null, and callers treat that as an empty list.
        if (str != null && str.length() > 0) {
            return str.split(",");
        }
        return null;
    }

    /**
     * Builds the settings screen from R.xml.preferences and attaches click handlers, found by key,
     * to the chooseSounds, removeSounds and blacklistedApps entries.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            findPreference("chooseSounds").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    getActivity().startActivityForResult(intent, PICK_SOUNDS_REQUEST);
                    return true;
                }
            });

            findPreference("removeSounds").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE);
                    // Every stored path is a copy this app made, so the files are deleted before
                    // the key goes; played_shuffled_sounds is removed in the same edit.
                    for (String path : sharedPreferences.getStringSet("selected_audio_files_to_play", new HashSet<String>())) {
                        new File(path).delete();
                    }
                    sharedPreferences.edit().remove("selected_audio_files_to_play").remove("played_shuffled_sounds").apply();
                    // Refreshed here because a tap on this entry does not trigger onResume.
                    showChosenSoundsCount();
                    return true;
                }
            });

            findPreference("blacklistedApps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The list is built anew on each tap from every installed application, so apps
                    // installed since the last tap appear; ApplicationAdapter draws each row with
                    // the app_list_view layout.
                    ListView listView = new ListView(getActivity());
                    listView.setAdapter(new ApplicationAdapter(getActivity(), R.layout.app_list_view,
                            getActivity().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)));
                    new MaterialDialog.Builder(getActivity())
                            .title("Blacklisted apps")
                            .customView(listView, false)
                            .positiveText("OK")
                            .show();
                    return true;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs after onActivityResult when the chooser closes, so the count includes sounds
            // just stored.
            showChosenSoundsCount();
        }

        /**
         * Gives the size of the stored set, so 0 when nothing is stored; a path cannot be counted
         * twice since it is a set.
         */
        private void showChosenSoundsCount() {
            int count = getActivity().getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE)
                    .getStringSet("selected_audio_files_to_play", new HashSet<String>()).size();
            findPreference("chooseSounds").setSummary("Sounds chosen: " + count);
        }
    }
}
