/*
 * Plays recordings in ActivityPlaySound, which takes its source from the "url" extra and finishes
 * when that extra is missing or the source cannot be set. Recordings come from the class-wide
 * backend: Users.signIn and Users.placedCall create a recorded call, and Users.latestRecord gives
 * its id. The tests reach the activity's private "player" field by reflection and advance the main
 * looper so that playback and seek-bar updates run.
 */
package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.selvirex.fun_call.R;

import host.MediaHost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendStandIn;

/** The player streams a recording's url, pauses, resumes and seeks; without a url it closes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPlaySoundTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.start();
    }

    @Before
    public void host() {
        MediaHost.install(RuntimeEnvironment.getApplication());
        // a call the player's state doesn't allow fails as on a phone
        System.setProperty(INVALID_STATE, "EMULATE");
    }

    @After
    public void silent() {
        // The property is JVM-wide, so it is cleared for whatever test class runs next.
        System.clearProperty(INVALID_STATE);
    }

    /**
     * System property that ShadowMediaPlayer reads to choose how it treats calls made in the wrong
     * player state.
     */
    private static final String INVALID_STATE = "robolectric.shadowMediaPlayer.invalidStateBehavior";

    @Test
    public void playsTheRecordingPausesAndSeeks() throws Exception {
        String user = Users.signIn();
        Users.placedCall(user, "5550100123", true);
        String url = "http://api.voice-service.example/download_recording.php?uniqueid="
                + Users.latestRecord(user) + "&user_id=" + user;
        ActivityPlaySound activity = Robolectric.buildActivity(ActivityPlaySound.class,
                new Intent().putExtra("url", url)).setup().get();
        // Runs the posted prepare work; only then is playback started and the spinner hidden.
        shadowOf(Looper.getMainLooper()).idle();

        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        SeekBar seekBar = activity.findViewById(R.id.sb_play_sound);
        assertEquals(View.GONE, activity.findViewById(R.id.pb_play_sound).getVisibility());
        assertTrue(player.isPlaying());
        assertEquals(1500, seekBar.getMax());   // the backend's recording lasts 1.5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // 300 ms of looper time is given but only 200 is checked, leaving room for the update
        // interval.
        assertTrue(seekBar.getProgress() >= 200);

        // Called twice: the first call pauses, the second resumes from where playback stopped.
        activity.onPlayPause(null);
        assertFalse(player.isPlaying());
        activity.onPlayPause(null);
        assertTrue(player.isPlaying());

        // Sends fromUser true, as a drag would, so the activity seeks the player to 1200 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(player.getCurrentPosition() >= 1200);
        // The bar keeps following the player after the seek rather than snapping back.
        assertTrue(seekBar.getProgress() >= 1200);
    }

    @Test
    public void playsADownloadedFile() throws Exception {
        String user = Users.signIn();
        Users.placedCall(user, "5550100124", true);
        // The temp file already exists, empty, which is why the copy needs REPLACE_EXISTING;
        // without it Files.copy throws FileAlreadyExistsException.
        File file = File.createTempFile("recording", ".mp3");
        try (InputStream in = new URL("http://api.voice-service.example/download_recording.php?uniqueid="
                + Users.latestRecord(user) + "&user_id=" + user).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ActivityPlaySound activity = Robolectric.buildActivity(ActivityPlaySound.class,
                new Intent().putExtra("url", Uri.fromFile(file).toString())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "player")).isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_play_sound).getVisibility());
    }

    @Test
    public void closesWithoutUrlOrWhenTheSourceCannotBeSet() {
        // setup() runs onCreate, where the missing "url" extra ends the activity.
        ActivityPlaySound activity = Robolectric.buildActivity(ActivityPlaySound.class,
                new Intent().putExtra("other", "")).setup().get();
        assertTrue(activity.isFinishing());

        String url = "https://api.voice-service.example/download_recording.php?uniqueid=1&user_id=1";
        // Makes setDataSource throw for exactly this uri, so the second activity finishes on the
        // failure path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                new IOException("unreachable"));
        activity = Robolectric.buildActivity(ActivityPlaySound.class, new Intent().putExtra("url", url)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
