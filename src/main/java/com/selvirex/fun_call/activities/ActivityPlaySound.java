/*
 * Plays one audio URL from the launching intent, with a play/pause button and a seek bar. onCreate
 * wires the views and starts asynchronous preparation. When the player is ready, onPrepared starts
 * playback and a 100 ms loop that moves the seek bar to the current position. The prepared flag
 * guards every pause, start and stop call, and the player is paused in onPause, started in
 * onResume and released in onDestroy.
 */
package com.selvirex.fun_call.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.utiles.CommonUtils;
import com.selvirex.fun_call.utiles.MyApp;

import java.io.IOException;

public class ActivityPlaySound extends Activity {

    private ImageButton playButton;
    private SeekBar seekBar;
    private MediaPlayer player;
    private Handler handler;
    private Runnable progressUpdater;
    private ProgressBar progressBar;
    private String url;
    /**
     * Becomes true only in onPrepared; before that the MediaPlayer is still preparing and may not
     * be started, paused or stopped.
     */
    private boolean prepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_play_sound);

        url = getIntent().getExtras().getString("url");

        // Without a url no views are bound and no player is created, so every later callback sees
        // player as null.
        if (url == null) {
            //Missing url
            finish();
        } else {
            bindViews();
            tintProgress();
            setupSeekBar();
            preparePlayer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Report the activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Report the activity stop to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing also freezes the seek bar, because the update loop reads the position from the
        // player.
        if (player != null && prepared) player.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until onPrepared the player may be preparing, where start is not allowed.
        if (player != null && prepared) player.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the player in every state, but stop is only allowed once prepared.
        // Setting player to null is also what ends the progressUpdater loop.
        if (player != null) {
            if (prepared) player.stop();
            player.release();
            player = null;
        }
    }

    public void onPlayPause(View view) {
        // Taps made before preparation finishes are ignored.
        if (!prepared) return;
        if (player.isPlaying()) {
            player.pause();
            playButton.setImageResource(R.drawable.ic_icon_play);
            MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityPlaySound").setAction("Pause").setLabel("click").build());
        } else {
            player.start();
            playButton.setImageResource(R.drawable.ic_icon_pause);
            MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityPlaySound").setAction("Play").setLabel("click").build());
        }
    }

    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates from progressUpdater arrive with fromUser false, so only drags seek.
                // Progress is in milliseconds, because the maximum is set to the duration.
                if (fromUser) {
                    player.seekTo(progress);
                    MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityPlaySound").setAction("SeeTo").setLabel("click").build());
                }
            }
        });
    }

    private void tintProgress() {
        // Tints the loading spinner white; it stays visible until buffering or preparation hides
        // it.
        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        int color = getResources().getColor(R.color.color_white);
        CommonUtils.tintDrawable(indeterminateDrawable, color);
    }

    //find and assign all views
    private void bindViews() {
        playButton = (ImageButton) findViewById(R.id.ib_play_sound);
        seekBar = (SeekBar) findViewById(R.id.sb_play_sound);
        progressBar = (ProgressBar) findViewById(R.id.pb_play_sound);
    }

    private void preparePlayer() {
        // The listeners and progressUpdater are set before prepareAsync, so onPrepared can post
        // progressUpdater knowing it is not null.
        player = new MediaPlayer();
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // A stream hides the spinner on its first buffering update; a local source, which
                // has none, when it is prepared.
                progressBar.setVisibility(View.GONE);
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                progressBar.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.ic_icon_pause);
                player.start();
                // The duration is in milliseconds, so a 30-second clip sets the maximum to 30000
                // and a drag to the middle seeks to 15000.
                int mediaLength = player.getDuration();
                int current = player.getCurrentPosition();
                seekBar.setMax(mediaLength);
                seekBar.setProgress(current);
                handler = new Handler();
                // The Handler is created on the main thread, where onPrepared runs, so the updates
                // touch the seek bar on the UI thread.
                handler.postDelayed(progressUpdater, 100);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves the error unhandled, so MediaPlayer goes on to its
                // completion callback, which is not set here; the spinner and button stay as they
                // were.
                return false;
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Once onDestroy clears player, the loop stops rescheduling itself.
                if (player != null) {
                    int current = player.getCurrentPosition();
                    seekBar.setProgress(current);
                    handler.postDelayed(this, 100);
                }
            }
        };

        player.reset();
        // The stream type has to be set before preparation to take effect, so it comes before
        // setDataSource.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(getApplicationContext(), Uri.parse(url));
        } catch (IOException e) {
            // The source can't be opened, so there is nothing to prepare: close as without a url.
            e.printStackTrace();
            finish();
            return;
        }
        // Returns at once; onPrepared runs later on the main thread, or onError if the source
        // fails.
        player.prepareAsync();
    }
}
