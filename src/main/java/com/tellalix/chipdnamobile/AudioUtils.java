/*
 * Plays short success and error beeps for contactless reads through the notification stream;
 * setContext must be called before playTone or isRingerOn. playTone builds 16-bit mono PCM samples
 * on first use and caches them. When the notification volume is below half of its maximum, it
 * raises the volume and passes the saved level to a VolumeRestoreListener that fires when playback
 * reaches the last sample.
 */
package com.tellalix.chipdnamobile;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import timber.log.Timber;

class AudioUtils {

    /**
     * This rate is used both to generate samples and to create the AudioTrack, so the pitch heard
     * matches the frequency requested.
     */
    private static final int SAMPLE_RATE = 44100;
    private static Context context;

    private static short[] successToneSamples;
    private static short[] errorToneSamples;

    enum CardEaseMobileTones {
        ContactlessSuccess,
        ContactlessError
    }

    static void setContext(Context anActivity) {
        context = anActivity;
    }

    static void playTone(CardEaseMobileTones tone) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns without sound when the app has no notification policy access and an
            // interruption filter other than ALL is active.
            if (!nm.isNotificationPolicyAccessGranted() && nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                return;
            }

            // get the sample for the tone
            short[] mSound = getToneSamples(tone);

            // create track with a buffer large enough for the whole array
            AudioTrack track = new AudioTrack(AudioManager.STREAM_NOTIFICATION, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, mSound.length * 2, AudioTrack.MODE_STREAM);

            // A value of -1 tells the listener there is no volume to restore.
            int savedVolume = -1;
            if (context != null) {

                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                savedVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                // The target is one and a half times half the maximum; for example, a maximum of
                // 15 gives 7, and a current volume below 7 raises it to 10.
                int audioVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2;
                if (savedVolume < audioVolume) {
                    audioVolume = (int) (audioVolume * 1.5);
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioVolume, 0);
                } else {
                    // A volume already at or above half the maximum is left unchanged.
                    savedVolume = -1;
                }

                // With mono 16-bit audio one frame is one sample, so this marker is reached once
                // the whole tone has played.
                track.setNotificationMarkerPosition(mSound.length);
                track.setPlaybackPositionUpdateListener(new VolumeRestoreListener(am, savedVolume));
            }

            // start playing
            track.play();
            // The buffer was sized at two bytes per sample, so the whole tone fits in this single
            // write made after play().
            track.write(mSound, 0, mSound.length);
        } catch (SecurityException ex) {
            Timber.w(ex, "Failed to play device tone [tone=%s]", tone);
        } catch (Exception e) {
            Timber.wtf(e);
            throw e;
        }
    }

    /**
     * Vibrate mode counts as on; only silent mode returns false.
     */
    public static boolean isRingerOn() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Each tone is generated once and then reused from its static cache.
     */
    private static short[] getToneSamples(CardEaseMobileTones tone) {
        switch (tone) {
            case ContactlessSuccess:
                if (successToneSamples == null) {
                    // generate a sample consisting of a single tone 500ms long
                    successToneSamples = generateTone(1500, SAMPLE_RATE, 500);
                }

                return successToneSamples;
            case ContactlessError:
                if (errorToneSamples == null) {
                    // A 600 ms tone at 44100 Hz is 26460 samples, and zeroing the middle third
                    // (samples 8820 to 17639) leaves two 200 ms beeps.
                    short[] tone1 = generateTone(750, SAMPLE_RATE, 600);
                    int silenceSize = tone1.length / 3;

                    for (int i = silenceSize; i < silenceSize * 2; i++) {
                        tone1[i] = 0;
                    }

                    errorToneSamples = tone1;
                }

                return errorToneSamples;
        }
        return new short[0];
    }

    /**
     * Duration is in milliseconds; for example, 500 ms at 44100 Hz gives 500 * 44100 / 1000 =
     * 22050 samples.
     */
    private static short[] generateTone(double toneHz, int sampleRate, int duration) {
        int numSamples = duration * sampleRate / 1000;
        short mSound[] = new short[numSamples];
        double sample; // amplitude of the waveform at the current position
        double freq = toneHz; // frequency in Hz
        // fill out the array
        for (int i = 0; i < numSamples; ++i) {
            sample = Math.sin(2 * Math.PI * i * freq / sampleRate);
            // convert to 16 bit pcm sound array
            // assumes the sample buffer is normalised.
            short val = (short) (sample * Short.MAX_VALUE);
            mSound[i] = val;
        }

        return mSound;
    }

}
