/*
 * Plays a randomly chosen sound file, picked from the user's selection, in place of an incoming
 * notification's own sound, as a started service driven by intents whose extras describe the
 * notification. onStartCommand runs a chain of checks: blacklist, Do Not Disturb, ringer mode,
 * priority, missing sound, empty file list, own package, phone call, and a one-second gate. Only
 * when every check passes does it pick a file and play it on the alarm stream through the static
 * MediaPlayer. With the sound canceler enabled, it also silences the notification stream and runs
 * two countdowns side by side, one for the notification's own sound and one for our playback, and
 * whichever finishes second restores the saved volumes and stops the service. During that time a
 * media session routes the volume keys to the saved level and the alarm stream, and each played
 * sound is logged with its package and time to a shared list capped at 20 entries.
 */
package com.dallefen.randomnotificationsounds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NotificationPlayerService extends Service {

    /**
     * Set once an intent passes every check and playback starts; after that, rejected intents
     * leave the service running so its timers can finish, and onDestroy restores volumes only when
     * this is set.
     */
    private boolean booleanAlreadyRunning = false;
    /**
     * Static, so the player outlives this instance; it is created lazily, reused after stop and
     * reset for each new sound, and released and nulled when a playback timer finishes.
     */
    private static MediaPlayer mediaPlayer = null;
    /**
     * timer caps playback at about 10 s and timerLongerThan10 lets the sound run to its end; only
     * one is started per sound, and both are cancelled before a new sound begins.
     */
    CountDownTimer timer = null, timerLongerThan10 = null;
    AudioManager am = null;
    private MediaSessionCompat mediaSession;
    /**
     * The unmute countdown sets the first flag and the playback timer sets the second; whichever
     * finishes while the other is already true restores volumes and stops the service.
     */
    private boolean systemDefaultCountdownUnmuteCompleted = false, mediaPlayerUnmuteCompleted = false;
    /**
     * Countdown covering the notification's own sound; cancelled and replaced when a newer sound
     * starts.
     */
    CountDownTimer unmuteCountdownTimerSDNCT = null;
    /**
     * -1 means not yet captured; once set they hold the volumes to restore, and the notification
     * level is also moved by the volume keys through the media session.
     */
    private int notificationSoundVolumeLevel = -1, alarmSoundVolumeLevel = -1;
    private CountDownTimer oneSecondTimer = null;
    /**
     * Gate that blocks new playback for one second after a sound starts; false while
     * oneSecondTimer runs.
     */
    private Boolean booleanOneSecondDone = true;


    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // The named store holds the lists (blacklist, selected files, shuffle history, cached
            // default-sound length), while the default store below holds the user's toggles.
            SharedPreferences sharedPreferences = getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            //priorityBoolean false = everything's OK. True = everything's NOT OK
            Boolean priorityBoolean = false, interruptionFilterBoolean = false, soundOff = false, blacklistedBoolean = false, soundBoolean = false, fileEmptyCheckerBoolean = false, checkForMeBoolean = false, inPhoneCall = false;

            // Extras set by the sender of the intent; a missing isOnGoing counts as false.
            String pack = intent.getStringExtra("package");
            Boolean isOnGoing = intent.getBooleanExtra("isOnGoing", false);

            //Blacklisted Apps Check
            if (prefs.getBoolean("blacklistEnable", true)) {
                String savedBlacklistedPrefs = sharedPreferences.getString("selected_blacklisted_app_names", null);
                String[] blacklistedApps = MainActivity.convertStringToArray(savedBlacklistedPrefs);
                Log.i("Blacklisted apps", Arrays.toString(blacklistedApps));
                // With no saved blacklist the array is null and no app counts as blacklisted.
                if (blacklistedApps != null) {
                    List<String> listString = new LinkedList<String>(Arrays.asList(blacklistedApps));
                    if (pack != null) {
                        //If blacklisted, do not run
                        if (listString != null && listString.contains(pack)) {
                            blacklistedBoolean = true;
                        }
                    }
                }
            }

            //Do Not Disturb Check
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 0 means the extra is absent and the check is skipped; alarms-only, priority-only
                // and none all block playback, while any other value lets it through.
                int interruptionFilter = intent.getIntExtra("interruptionFilter", 0);
                if (interruptionFilter != 0) {
                    if (interruptionFilter == NotificationListenerService.INTERRUPTION_FILTER_ALARMS) {
                        interruptionFilterBoolean = true;
                    } else if (interruptionFilter == NotificationListenerService.INTERRUPTION_FILTER_PRIORITY) {
                        interruptionFilterBoolean = true;
                    } else if (interruptionFilter == NotificationListenerService.INTERRUPTION_FILTER_NONE) {
                        interruptionFilterBoolean = true;
                    }
                }
            }

            //Sound or Vibrate Mode Checker
            am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Silent and vibrate both block playback; only normal mode lets it through.
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    soundOff = true;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    soundOff = true;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    break;
            }

            //Priority Notification Check
            int priority = intent.getIntExtra("priority", 0);
            // A missing extra reads as 0, which is Notification.PRIORITY_DEFAULT, so only low and
            // min priority block playback.
            if (priority != 0) {
                if (priority == Notification.PRIORITY_LOW) {
                    priorityBoolean = true;
                } else if (priority == Notification.PRIORITY_MIN) {
                    priorityBoolean = true;
                }
            }

            //Hardcoded app list for which the sound check below is skipped
            List<String> fixAppList = new ArrayList<>();
            fixAppList.add("com.instagram.android");
            fixAppList.add("kik.android");
            fixAppList.add("com.supercell.clashroyale");
            fixAppList.add("com.supercell.clashofclans");
            fixAppList.add("com.discord");
            fixAppList.add("com.whatsapp");
            fixAppList.add("com.facebook.orca");
            fixAppList.add("com.facebook.mlite");

            //Do not run if the notification's sound is "null"
            String sound = intent.getStringExtra("sound");
            // With forceNotificationSounds on, a notification without a sound still gets one.
            if (prefs.getBoolean("forceNotificationSounds", false)) {
                soundBoolean = false; // won't block the sound
            } else {
                if (sound != null) {
                    // matches takes a regex, but the pattern has no special characters, so this is
                    // true only when the extra is exactly the text null.
                    if (sound.matches("null")) {
                        soundBoolean = true;
                    }
                    // Clears the block, even for a "null" sound, when pack is a substring of a
                    // listed name, e.g. pack com.whatsapp.
                    for (String s : fixAppList) {
                        if (s.trim().contains(pack)) {
                            soundBoolean = false; // won't block the sound for these apps
                        }
                    }
                }
            }

            //Chcek if sounds file list is not empty
            Set<String> currentSetOfSounds = new HashSet<>(sharedPreferences.getStringSet("selected_audio_files_to_play", new HashSet<String>()));
            // files keeps the HashSet's iteration order and is indexed by the non-shuffle pick
            // below, so this check keeps that pick from indexing an empty array.
            String[] files = currentSetOfSounds.toArray(new String[currentSetOfSounds.size()]);
            if (files == null || files.length == 0) {
                fileEmptyCheckerBoolean = true;
            }

            //Stop us from playing on our own notifications
            if (pack != null) {
                // Ignores notifications from this app's own package, such as the one posted and
                // cancelled below.
                if (pack.contains("com.dallefen.randomnotificationsounds")) {
                    checkForMeBoolean = true;
                }
            }

            //Stop us from playing out our notification sound on phone calls
            if (am != null) {
                if (am.getMode() == AudioManager.MODE_IN_CALL) {
                    inPhoneCall = true;
                }
            }

            // Play only when every blocking flag is clear, the notification is not ongoing and the
            // one-second gate is open.
            if (!blacklistedBoolean && !isOnGoing && !interruptionFilterBoolean && !soundOff && !priorityBoolean && !soundBoolean && !fileEmptyCheckerBoolean && !checkForMeBoolean && !inPhoneCall && booleanOneSecondDone) {

                booleanAlreadyRunning = true;

                if (!prefs.getBoolean("soundFadeOutIn", false)) {
                    //Request transient audio focus, letting other apps duck
                    if (am != null) {
                        // Requested only when soundFadeOutIn is off; the playback timers abandon
                        // focus under the same condition.
                        am.requestAudioFocus(null, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    }
                }


                if (!prefs.getBoolean("disableNewSoundCanceler", false)) {
                    // Capture the original volumes only while both are still -1, so a sound
                    // arriving mid-playback does not save the already silenced level; the alarm
                    // stream then takes the notification level so the file, played on the alarm
                    // stream, sounds at notification loudness.
                    if (notificationSoundVolumeLevel == -1 && alarmSoundVolumeLevel == -1) {
                        notificationSoundVolumeLevel = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                        alarmSoundVolumeLevel = am.getStreamVolume(AudioManager.STREAM_ALARM);
                        am.setStreamVolume(AudioManager.STREAM_ALARM, notificationSoundVolumeLevel, 0);
                    }

                    //Volume to actual 0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Undone later by setting 100 (or unmuting below M) and then the saved
                        // level, in streamUnmuteMP, the unmute countdown and onDestroy.
                        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, -100, 0);
                    } else {
                        am.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                    }

                    //Release old media session
                    if (mediaSession != null) {
                        mediaSession.setActive(false);
                        mediaSession.release();
                    }
                    mediaSession = new MediaSessionCompat(getApplicationContext(), "PlayerService");
                    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                            .build());

                    //Volume keys adjust the stored level and the alarm stream we play on
                    VolumeProviderCompat myVolumeProvider =
                            new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), notificationSoundVolumeLevel) {
                                @Override
                                public void onAdjustVolume(int direction) {
                                    int streamMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                                    // Each press moves the saved level by one, clamped to 0..max,
                                    // and applies it to the alarm stream; e.g. level 5 of max 7
                                    // raised becomes 6, and at 7 a raise does nothing. The new
                                    // level is also what the notification stream gets back on
                                    // restore.
                                    if (direction == AudioManager.ADJUST_RAISE) {
                                        if (notificationSoundVolumeLevel < streamMaxVolume) {
                                            notificationSoundVolumeLevel = notificationSoundVolumeLevel + 1;
                                            am.setStreamVolume(AudioManager.STREAM_ALARM, notificationSoundVolumeLevel, 0);
                                        }
                                    } else if (direction == AudioManager.ADJUST_LOWER) {
                                        if (notificationSoundVolumeLevel != 0) {
                                            notificationSoundVolumeLevel = notificationSoundVolumeLevel - 1;
                                            am.setStreamVolume(AudioManager.STREAM_ALARM, notificationSoundVolumeLevel, 0);
                                        }
                                    }
                                }
                            };

                    mediaSession.setPlaybackToRemote(myVolumeProvider);
                    mediaSession.setActive(true);

                    //Set timer to unmute the notification stream once the notification's own sound has finished
                    if (unmuteCountdownTimerSDNCT != null) {
                        unmuteCountdownTimerSDNCT.cancel();
                        unmuteCountdownTimerSDNCT = null;
                    }

                    if (sound != null) {
                        //Get duration of sound
                        MediaPlayer defaultNotificationPlayer = new MediaPlayer();
                        try {
                            defaultNotificationPlayer.setDataSource(getApplicationContext(), Uri.parse(sound));
                            defaultNotificationPlayer.prepare();
                            int soundDuration = defaultNotificationPlayer.getDuration();

                            unmuteCountdownTimerSDN(soundDuration + 1000);
                        } catch (Exception e) {
                            fallBackNotificationSoundDurGetter();
                        } finally {
                            defaultNotificationPlayer.release();
                        }
                    } else {
                        // No sound URI in the intent: use the system default sound's length.
                        fallBackNotificationSoundDurGetter();
                    }
                }

                //Post and immediately cancel a notification with our own sound
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Resource URI for the bundled sound R.raw.nothing, used as this notification's
                // sound.
                Uri uriSound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.nothing);
                Notification n = new Notification.Builder(this)
                        .setContentTitle("Hello!")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setSound(uriSound).build();
                // The same id 69 is used for notify and cancel, so only this notification is
                // removed.
                notificationManager.notify(69, n);
                notificationManager.cancel(69);

                // Started only when no gate timer is running; until it finishes,
                // booleanOneSecondDone stays false and any new intent fails the check above and
                // plays nothing.
                if (oneSecondTimer == null) {
                    booleanOneSecondDone = false;

                    oneSecondTimer = new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            booleanOneSecondDone = true;
                            oneSecondTimer = null;
                        }
                    }.start();
                }


                //Song Picker - Note: files = sounds for playing
                File file;

                // shuffleMode off picks any file each time, so repeats are possible; on, it avoids
                // files already played until the history is cleared.
                Boolean randomModeChecker = prefs.getBoolean("shuffleMode", false);

                //Get list of sounds we've already shuffled
                Set<String> shufflePlayed = new HashSet<>(sharedPreferences.getStringSet("played_shuffled_sounds", new HashSet<String>()));

                if (!randomModeChecker) {
                    int max = currentSetOfSounds.size();
                    double randomDouble = Math.random(); //0 - 1
                    // Math.random is in [0,1), so the index is 0..max-1; e.g. max 3 and 0.7 give
                    // floor(2.1) = 2.
                    int randomInt = (int) Math.floor(randomDouble * max);

                    file = new File(files[randomInt]);
                } else {
                    //Clear list of shuffled sounds once all have been played
                    if (shufflePlayed.size() >= currentSetOfSounds.size()) {
                        shufflePlayed.clear();
                        sharedPreferences.edit().remove("played_shuffled_sounds").apply();
                    }

                    if (!shufflePlayed.isEmpty()) {
                        // Drop played paths from the candidates and rebuild files from what
                        // remains so the index matches the reduced set; e.g. A, B, C with A played
                        // leaves B or C.
                        currentSetOfSounds.removeAll(shufflePlayed);
                        int max = currentSetOfSounds.size();
                        double randomDouble = Math.random(); //0 - 1
                        int randomInt = (int) Math.floor(randomDouble * max);
                        files = currentSetOfSounds.toArray(new String[currentSetOfSounds.size()]);
                        file = new File(files[randomInt]);

                        // Record the pick and store the whole history back, replacing the stored
                        // set.
                        shufflePlayed.add(file.getPath());
                        sharedPreferences.edit().remove("played_shuffled_sounds").apply();
                        sharedPreferences.edit().putStringSet("played_shuffled_sounds", shufflePlayed).apply();
                    } else {
                        // Empty history: pick from the full set, then start the history with this
                        // file.
                        int max = currentSetOfSounds.size();
                        double randomDouble = Math.random(); //0 - 1
                        int randomInt = (int) Math.floor(randomDouble * max);
                        files = currentSetOfSounds.toArray(new String[currentSetOfSounds.size()]);

                        file = new File(files[randomInt]);
                        shufflePlayed.add(file.getPath());
                        sharedPreferences.edit().remove("played_shuffled_sounds").apply();
                        sharedPreferences.edit().putStringSet("played_shuffled_sounds", shufflePlayed).apply();
                    }
                }


                // Cancel both playback timers so an earlier sound's timer cannot stop or release
                // the player during this one.
                if (timer != null) {
                    timer.cancel(); //stop any running timers
                    timer = null;
                }

                if (timerLongerThan10 != null) {
                    timerLongerThan10.cancel(); //stop any running timers
                    timerLongerThan10 = null;
                }

                // Stop and reset return the reused player to the idle state, which setDataSource
                // requires.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }

                try {
                    mediaPlayer.setDataSource(getApplicationContext(), Uri.fromFile(file));
                    // Plays on the alarm stream, whose volume was set from the notification level
                    // and follows the volume keys, so the file is heard while the notification
                    // stream is silenced.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    // A failed load is only logged; the timer below is still started and ends the
                    // run.
                    e.printStackTrace();
                }

                Log.i("Longer then 10sec", String.valueOf(prefs.getBoolean("longerThan10", false)));
                if (!prefs.getBoolean("longerThan10", false)) {
                    // Cap at 10 s, while shorter sounds run their length plus 1000 ms; e.g. 4000
                    // ms gives 5000, 15000 ms stays 10000 and is cut off, and exactly 10000 stays
                    // 10000.
                    int playbackLength = 10000;
                    if (playbackLength > mediaPlayer.getDuration()) {
                        playbackLength = mediaPlayer.getDuration() + 1000;
                    }
                    Log.i("Length of duration CDT", String.valueOf(playbackLength));

                    //End after 10 sec
                    timer = new CountDownTimer(playbackLength, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            // The player is released and nulled so the next sound creates a fresh
                            // one.
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                mediaPlayer.release();
                            }
                            mediaPlayer = null;
                            timer = null;
                            if (!prefs.getBoolean("soundFadeOutIn", false)) {
                                am.abandonAudioFocus(null);
                            }

                            // Marks playback done; volumes are restored and the service stops
                            // either here or when the unmute countdown ends.
                            streamUnmuteMP();
                        }
                    }.start();

                } else {
                    Log.i("Length of duration CDT", String.valueOf(mediaPlayer.getDuration()));

                    //No 10 sec limit, end after the full sound
                    timerLongerThan10 = new CountDownTimer(mediaPlayer.getDuration() + 1000, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                mediaPlayer.release();
                            }
                            mediaPlayer = null;
                            timerLongerThan10 = null;

                            if (!prefs.getBoolean("soundFadeOutIn", false)) {
                                am.abandonAudioFocus(null);
                            }

                            streamUnmuteMP();
                        }
                    }.start();
                }

                //Write to recent created sounds logs
                int min = Calendar.getInstance().get(Calendar.MINUTE);
                // Zero-pad minutes and seconds below 10, e.g. 5 becomes "05".
                String minText = String.valueOf(min);
                if (min <= 9) {
                    minText = "0" + min;
                }

                int secTime = Calendar.getInstance().get(Calendar.SECOND);
                String secTimeText = String.valueOf(secTime);
                if (secTime <= 9) {
                    secTimeText = "0" + secTime;
                }
                // Entry is the package, a comma, then month/day/year hour:mm:ss; Calendar.MONTH is
                // zero-based, hence the +1, and each field comes from its own Calendar.getInstance
                // call.
                NotificationListenerGlobalVars.recentCreatedSounds.add(pack + "," + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "/" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "/" + Calendar.getInstance().get(Calendar.YEAR) + " " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + minText + ":" + secTimeText);
                // Each sound adds one entry, so removing the oldest once the size passes 20 keeps
                // the newest 20.
                if (NotificationListenerGlobalVars.recentCreatedSounds.size() > 20) {
                    //Remove first element
                    NotificationListenerGlobalVars.recentCreatedSounds.remove(0);
                }
            } else {
                // Once a sound has played, a rejected intent leaves the service running for its
                // timers to stop it.
                if (!booleanAlreadyRunning) {
                    stopSelf();
                }
            }
        } else {
            // A null intent, as when the system restarts a sticky service, just stops the service.
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Called when the playback timer ends. The volumes are restored and the service stops only if
     * the unmute timer has already finished; otherwise that timer does both. With the sound
     * canceler disabled there is no unmute timer, so the service stops here.
     */
    private void streamUnmuteMP() {
        mediaPlayerUnmuteCompleted = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restore here only if the unmute countdown has already finished and the canceler is
        // enabled; otherwise the countdown does it when it ends.
        if (systemDefaultCountdownUnmuteCompleted && !prefs.getBoolean("disableNewSoundCanceler", false)) {
            //Restore notification and alarm stream volumes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Bring the stream back first, then set the saved level, which the volume keys may
                // have changed.
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 100, 0);
            } else {
                am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
            }
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationSoundVolumeLevel, 0);
            am.setStreamVolume(AudioManager.STREAM_ALARM, alarmSoundVolumeLevel, 0);
        }

        //Service end
        if (systemDefaultCountdownUnmuteCompleted || prefs.getBoolean("disableNewSoundCanceler", false)) {
            stopSelf();
        }
    }

    /**
     * Starts the countdown, in ms, for the notification's own sound and keeps it so a newer sound
     * can cancel it. On finish it marks itself done and, if playback has also ended, restores both
     * stream volumes and stops the service; otherwise streamUnmuteMP does that later.
     */
    private void unmuteCountdownTimerSDN(int dur) {
        unmuteCountdownTimerSDNCT = new CountDownTimer(dur, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                systemDefaultCountdownUnmuteCompleted = true;
                if (mediaPlayerUnmuteCompleted) {
                    //Restore notification and alarm stream volumes
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 100, 0);
                    } else {
                        am.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    }

                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationSoundVolumeLevel, 0);
                    am.setStreamVolume(AudioManager.STREAM_ALARM, alarmSoundVolumeLevel, 0);
                    //Service end
                    stopSelf();
                }
            }
        }.start();
    }

    /**
     * Starts the unmute countdown from the length of the system default notification sound, cached
     * in the named store with the URI it was measured for. A matching cached URI reuses the stored
     * length, or 5000 ms if none was stored; a new URI is measured, padded by 1000 ms and cached;
     * a null URI or a failed measurement gives 5000 ms.
     */
    private void fallBackNotificationSoundDurGetter() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.dallefen.randomnotificationsounds", Context.MODE_PRIVATE);

        Uri defaultNotificationSound = RingtoneManager
                .getActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_NOTIFICATION);

        String defaultNotificationSoundUri = sharedPreferences.getString("SystemDefaultNotificationSoundUri", "");

        if (defaultNotificationSound != null) {
            if (defaultNotificationSoundUri.equals(defaultNotificationSound.toString())) {
                int systemDefaultNotificationSoundDur = sharedPreferences.getInt("SystemDefaultNotificationSoundLength", 5000);
                unmuteCountdownTimerSDN(systemDefaultNotificationSoundDur);
            } else {
                int systemDefaultNotificationSoundDuration = 0;
                //Get duration of sound
                MediaPlayer defaultNotificationPlayer = new MediaPlayer();
                try {
                    defaultNotificationPlayer.setDataSource(getApplicationContext(), defaultNotificationSound);
                    defaultNotificationPlayer.prepare();
                    // e.g. a 1500 ms default sound is stored and counted down as 2500 ms.
                    systemDefaultNotificationSoundDuration = defaultNotificationPlayer.getDuration() + 1000;
                    sharedPreferences.edit().putString("SystemDefaultNotificationSoundUri", defaultNotificationSound.toString()).apply();
                    sharedPreferences.edit().putInt("SystemDefaultNotificationSoundLength", systemDefaultNotificationSoundDuration).apply();
                } catch (Exception e) {
                    //Default to 5 sec
                    unmuteCountdownTimerSDN(5000);
                } finally {
                    defaultNotificationPlayer.release();
                }

                // Still 0 only after the catch above, which has already started the 5000 ms
                // countdown, so no second one starts.
                if (systemDefaultNotificationSoundDuration != 0) {
                    unmuteCountdownTimerSDN(systemDefaultNotificationSoundDuration);
                }
            }
        } else {
            //Default to 5000
            unmuteCountdownTimerSDN(5000);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Restore only if a sound played with the canceler enabled; otherwise the volumes are left
        // as they are.
        if (booleanAlreadyRunning && !prefs.getBoolean("disableNewSoundCanceler", false)) {
            //Restore notification and alarm stream volumes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 100, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
            }

            // Skip levels never captured, still -1.
            if (notificationSoundVolumeLevel != -1 && alarmSoundVolumeLevel != -1) {
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationSoundVolumeLevel, 0);
                am.setStreamVolume(AudioManager.STREAM_ALARM, alarmSoundVolumeLevel, 0);
            }

            //clean up media session on sevice kill
            mediaSession.setActive(false);
            mediaSession.release();
        }
        super.onDestroy();
    }
}
