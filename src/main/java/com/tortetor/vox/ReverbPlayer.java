/*
 * Plays a window of an audio file through MediaPlayer at clamped speed and pitch, optionally sent
 * to one shared EnvironmentalReverb. play prepares the player, picks the start point and length,
 * attaches the reverb by id, starts playback and schedules release after the window's wall time.
 * While reverb is on, a separate thread streams silence through an AudioTrack for the clip plus a
 * tail. activePlayers counts players from start to release and limits how many overlap.
 */
package com.tortetor.vox;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.EnvironmentalReverb;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ReverbPlayer {

    /**
     * Applied to each player when the reverb is attached, so a change affects only later play
     * calls.
     */
    float auxSendLevel = 1.0f;

    EnvironmentalReverb reverb;

    /**
     * Ranges from 0.5 to 1.0 after setRoomSize. It sets the reverb's decay and level and the
     * length of the silence tail.
     */
    float roomSize = 0.5f;

    /**
     * initReverb runs only from the constructor, so each instance makes one attempt.
     */
    int reverbFailures = 0;
    float delayRatio = 0.5f;
    int reflectionsDelayMs = 200;

    /**
     * Incremented at the start of play and decremented on every path that drops the player, the
     * timed release included.
     */
    final AtomicInteger activePlayers = new AtomicInteger();

    public ReverbPlayer() {
        initReverb();
    }

    /**
     * On failure reverb stays null, and play then skips both the aux effect and the silence
     * thread.
     */
    private void initReverb() {
        if (reverb == null && reverbFailures < 5) {
            try {
                reverb = new EnvironmentalReverb(1, 0); // priority 1, session 0
            } catch (Exception e) {
                reverbFailures++;
            }
        }
    }

    interface PlaybackListener {
        boolean canStart();
        void onFinished();
        void onPrepareFailed();
    }

    /**
     * Runs on the release timer's thread. It stops the player only if it is still playing, then
     * notifies the listener and frees a slot.
     */
    private void releasePlayer(MediaPlayer player, PlaybackListener listener) {
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        if (listener != null) {
            listener.onFinished();
        }
        activePlayers.decrementAndGet();
    }

    /**
     * Blocks its caller until durationMs plus roomSize times 10 s has passed. For example, 2000 ms
     * with roomSize 0.75 runs for 9500 ms. If the track cannot be built, it returns at once.
     */
    private void keepAudioAlive(int durationMs) {

        AudioTrack track;

        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(44100)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(1024)
                    .build();
        } catch (Exception e) {
            return;
        }

        track.setVolume(1.0f); // max

        track.play();

        long startTime = System.currentTimeMillis();

        byte[] silence = new byte[2]; // 1 sample

        // Write silence for the clip's duration plus the reverb tail
        while (System.currentTimeMillis() - startTime < durationMs + roomSize * 10000) {
            // Writes one 16-bit mono sample per call. In streaming mode this write blocks while
            // the 1024-byte buffer is full.
            track.write(silence, 0, silence.length);
        }

        track.pause();
        track.flush();
        track.release();
    }

    /**
     * Each setter has its own try, so a value the effect rejects leaves the others applied. With
     * roomSize 0.75 the decay is 0.75 × 5000 + 100 = 3850 ms and the reverb level is 0.75 × 11000
     * - 9000 = -750 mB. Returns at once when no reverb exists.
     */
    private void applyReverb() {

        if (reverb == null) {
            return;
        }

        try {
            reverb.setDiffusion((short) 1000);
        } catch (Exception ignored) {}
        try {
            reverb.setDensity((short) 1000);
        } catch (Exception ignored) {}
        try {
            reverb.setDecayTime((short) (roomSize * 5000) + 100);
        } catch (Exception ignored) {}
        try {
            reverb.setDecayHFRatio((short) 2000);
        } catch (Exception ignored) {}
        try {
            reverb.setReverbDelay(0);
        } catch (Exception ignored) {}
        try {
            reverb.setReverbLevel((short) (roomSize * 11000 - 9000));
            reverb.setRoomLevel((short) 0);
        } catch (Exception ignored) {}
        try {
            reverb.setRoomHFLevel((short) 0);
        } catch (Exception ignored) {}
        try {
            reverb.setReflectionsLevel((short) -9000);
            reverb.setReflectionsDelay((short) reflectionsDelayMs);
        } catch (Exception ignored) {}
        try {
            reverb.setEnabled(true);
        } catch (Exception ignored) {}
    }

    public void play(File file, float speed, float pitch, float startFraction, float lengthSeconds, PlaybackListener listener) {

        // Returns with no listener call once more than five players are active.
        if (activePlayers.get() > 5) {
            return;
        }

        activePlayers.incrementAndGet();

        // Speed is held to 0.7 to 1.2 and pitch to 0.6 to 1.2 before they are set.
        if (speed < 0.7) speed = 0.7f;
        if (pitch < 0.6) pitch = 0.6f;

        if (speed > 1.2) speed = 1.2f;
        if (pitch > 1.2) pitch = 1.2f;

        PlaybackParams params = new PlaybackParams();
        params.setSpeed(speed);
        params.setPitch(pitch);

        MediaPlayer player = new MediaPlayer();

        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build());

        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
        } catch (Exception e) {
            // A failed prepare frees the player and the slot and reports onPrepareFailed, never
            // onFinished.
            player.release();
            if (listener != null) {
                listener.onPrepareFailed();
            }
            activePlayers.decrementAndGet();
            return;
        }

        int duration = player.getDuration();

        // Picks the window. A 10000 ms file with startFraction 0.9 and 2 s gives seekTo 9000,
        // which overruns, so seekTo moves back to 7990 and 2000 ms plays. A file shorter than the
        // length clamps seekTo to 0 and plays the whole file.
        int seekTo = (int) (startFraction * duration);
        int playLengthMs = (int) (lengthSeconds * 1000f);

        if (seekTo + playLengthMs > duration) {

            seekTo = duration - playLengthMs - 10; // 10 ms safety

            if (seekTo < 0) {
                seekTo = 0;
            } else {
                duration = playLengthMs;
            }

        } else {
            duration = playLengthMs; // new duration
        }

        player.seekTo(seekTo);

        if (roomSize > 0 && reverb != null) {
            // The one reverb instance is attached to every player by its effect id.
            player.attachAuxEffect(reverb.getId());
            player.setAuxEffectSendLevel(auxSendLevel);
        }

        try {
            player.setPlaybackParams(params);
        } catch (IllegalArgumentException ignore) {}

        // A refusal frees the player and the slot without calling onFinished.
        if (listener != null && !listener.canStart()) {
            player.release();
            activePlayers.decrementAndGet();
            return;
        }

        player.start();

        // Release happens after the clip length in wall time, for example 2000 / 1.2 = 1666 ms.
        // releasePlayer then calls onFinished. The timer is shut down at once, so its thread ends
        // after the release has run.
        ScheduledExecutorService releaseTimer = Executors.newSingleThreadScheduledExecutor();
        releaseTimer.schedule(() -> {
            releasePlayer(player, listener);
        }, (long)(duration / speed), TimeUnit.MILLISECONDS);
        releaseTimer.shutdown();

        int finalDuration = duration;
        if (roomSize > 0 && reverb != null) {
            // keepAudioAlive blocks, so it runs on its own thread. Its duration is not scaled by
            // speed. The executor is shut down at once, so its thread ends with the tail.
            ExecutorService tail = Executors.newSingleThreadExecutor();
            tail.execute(() -> keepAudioAlive(finalDuration));
            tail.shutdown();
        }
    }

    /**
     * A missing file returns with no listener call.
     */
    public void playIfExists(File file, float speed, float pitch, float startFraction,
                             float lengthSeconds, PlaybackListener listener) {

        if (!file.exists()) {
            return;
        }

        play(file, speed, pitch, startFraction, lengthSeconds, listener);
    }

    /**
     * The reflections delay is ratio × 300 ms, so 0.5 gives 150 ms. Before any call it is 200 ms.
     * The reverb is updated at once.
     */
    public void setDelayRatio(float ratio) {
        this.delayRatio = 0.0f + ratio;
        reflectionsDelayMs = (int) (delayRatio * 300.0);
        applyReverb();
    }

    /**
     * Maps a ratio of 0 to 1 onto roomSize 0.5 to 1.0, so 0 gives 0.5, then reapplies the reverb.
     */
    public void setRoomSize(float ratio) {
        this.roomSize = ratio * 0.5f + 0.5f;
        applyReverb();
    }

    public void setAuxSendLevel(float level) {
        this.auxSendLevel = level;
    }
}
