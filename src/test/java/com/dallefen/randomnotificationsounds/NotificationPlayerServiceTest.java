/*
 * Robolectric tests that feed NotificationPlayerService start commands like those
 * NotificationListener sends, then check which sound plays, on which stream, at what volume and
 * when the service stops itself. setUp fixes the notification stream at 5 and the alarm stream at
 * 2, clears the shared history and records every MediaPlayer created. post reuses one
 * ServiceController, so repeated posts reach the same service with increasing start ids. Time
 * moves only through idle, which advances the main looper, so the service's timers fire in a
 * controlled order, and player picks out the chosen sound's player by its alarm stream type.
 */
package com.dallefen.randomnotificationsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 to 5: the service as Android starts it, once per forwarded notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPlayerServiceTest {
    private Context context;
    private AudioManager am;
    private ServiceController<NotificationPlayerService> controller;
    /**
     * Filled by the ShadowMediaPlayer create listener in creation order, so index 0 is the first
     * player the service made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private int startId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Different starting levels make each restore checkable: the notification stream must come
        // back to 5 and the alarm stream to 2.
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // The history list is static and would otherwise carry entries from one test into the
        // next.
        NotificationListenerGlobalVars.recentCreatedSounds.clear();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                players.add(mediaPlayer);
            }
        });
    }

    @After
    public void tearDown() {
        // Lets every timer finish, so the next test starts with no player.
        idle(20000);
    }

    private List<DataSource> chooseSounds(int count, int durationMs) throws Exception {
        Set<String> paths = new HashSet<>();
        List<DataSource> sources = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Empty files are enough, since the shadow player takes its duration from the
            // MediaInfo registered for each file's DataSource, e.g. 3000 ms.
            File file = new File(context.getFilesDir(), "sound" + i + ".ogg");
            file.createNewFile();
            sources.add(DataSource.toDataSource(context, Uri.fromFile(file)));
            ShadowMediaPlayer.addMediaInfo(sources.get(i), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            paths.add(file.getPath());
        }
        // commit, not apply, so the set is stored before the next post reads it.
        context.getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE)
                .edit().putStringSet("selected_audio_files_to_play", paths).commit();
        return sources;
    }

    private void post(String pack) {
        Intent intent = new Intent(context, NotificationPlayerService.class)
                .putExtra("package", pack)
                .putExtra("priority", 0)
                .putExtra("sound", "content://settings/system/notification_sound")
                .putExtra("isOnGoing", false);
        // Only the first post creates the service; later posts send startCommand to the same
        // instance, as Android does with a running service, and ++startId gives each command a new
        // id.
        if (controller == null) {
            controller = Robolectric.buildService(NotificationPlayerService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The player of the chosen sound; the others only measured the notification's own sound. */
    private MediaPlayer player() {
        for (int i = players.size() - 1; i >= 0; i--) {
            // Searched newest first, so after several posts the latest alarm-stream player is
            // returned; null means nothing was played.
            if (shadowOf(players.get(i)).getTheAudioStreamType() == AudioManager.STREAM_ALARM) {
                return players.get(i);
            }
        }
        return null;
    }

    private void idle(long ms) {
        // idleFor advances the looper clock and runs every task that falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsChosenSoundOnAlarmStreamAtNotificationLevel() throws Exception {
        List<DataSource> sources = chooseSounds(2, 3000);
        post("com.x");

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertTrue(sources.contains(shadowOf(player()).getDataSource()));
        // The notification stream is muted to 0 while the alarm stream takes its level of 5 for
        // the chosen sound.
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(1, NotificationListenerGlobalVars.recentCreatedSounds.size());
        // Each history entry begins with the package and a comma.
        assertTrue(NotificationListenerGlobalVars.recentCreatedSounds.get(0).startsWith("com.x,"));
    }

    @Test
    public void blacklistedPackagePlaysNothingAndStops() throws Exception {
        chooseSounds(2, 3000);
        // com.x is not first in the comma-joined list, so the service must match it at any
        // position.
        context.getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE)
                .edit().putString("selected_blacklisted_app_names", "com.y,com.x").commit();
        post("com.x");

        assertEquals(null, player());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A blacklisted package must leave the notification volume and the history untouched.
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(NotificationListenerGlobalVars.recentCreatedSounds.isEmpty());
    }

    @Test
    public void shufflePlaysEachSoundOnceBeforeRepeats() throws Exception {
        chooseSounds(3, 3000);
        // shuffleMode is read from the default preferences, unlike the sound set, which lives in
        // the named file.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("shuffleMode", true).commit();
        Set<DataSource> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            post("com.x");
            played.add(shadowOf(player()).getDataSource());
            idle(1100);
        }
        // Three posts over three sounds: any repeat would leave fewer than 3 distinct sources.
        assertEquals(3, played.size());
    }

    @Test
    public void restoresVolumesAndStopsOnceBothTimersFinish() throws Exception {
        chooseSounds(1, 3000);
        post("com.x");
        // Playback ends after 4 s; the notification's own sound can't be measured, so its unmute timer runs 5 s.
        idle(5100);

        // At 5.1 s both timers have run: the alarm stream is back at 2, the notification stream
        // back at 5, and the service has stopped.
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void measuredNotificationSoundKeepsStreamMutedUntilItEnds() throws Exception {
        chooseSounds(1, 1000);
        // Registering 5000 ms for the notification's own sound Uri lets the service measure it, so
        // its unmute timer runs past the 2 s needed by the 1000 ms chosen sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("content://settings/system/notification_sound")),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        post("com.x");
        // The player that measured the notification's own sound is released at once.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // Playback ends after 2 s, but the notification's own sound lasts 6 s with its margin.
        idle(2100);
        // At 2.1 s the chosen sound is over but the unmute timer has not run, so the service must
        // keep running with the stream at 0.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // At 6.1 s the last timer has run, so the stop and the restore to 5 have both happened.
        idle(4000);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void longSoundStopsAtTenSecondsUnlessLongerThan10() throws Exception {
        // A 15000 ms sound outlasts the 10 s cap, so at 10.1 s its player must already be
        // released.
        chooseSounds(1, 15000);
        post("com.x");
        MediaPlayer capped = player();
        idle(10100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(capped).getState());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("longerThan10", true).commit();
        post("com.x");
        idle(10100);
        // With longerThan10 set, a second post's player still plays at 10.1 s; comparing with
        // capped shows it is a new player, not the released one.
        assertFalse(capped == player());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    @Test
    public void volumeKeyDuringPlaybackMovesAlarmLevel() throws Exception {
        chooseSounds(1, 3000);
        post("com.x");
        // Android hands a volume key to the remote volume provider of the active media session.
        MediaSessionCompat session = ReflectionHelpers.getField(controller.get(), "mediaSession");
        // Both fields are read by reflection, mediaSession on the service and then mVolumeProvider
        // inside the framework session, so renaming the service field breaks this test.
        VolumeProvider provider = ReflectionHelpers.getField(session.getMediaSession(), "mVolumeProvider");
        provider.onAdjustVolume(AudioManager.ADJUST_RAISE);

        // One raise step moves the alarm stream from 5, the level set for playback, to 6.
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
