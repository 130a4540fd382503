/*
 * Gives kiosk feedback through short tones, Korean text-to-speech and a birthday melody
 * synthesized as PCM on a background thread. Either the tone generator or the TTS engine is set to
 * null if its constructor throws, so each method checks for null first. `ready` is set later by
 * the TTS init callback, and speech requested before then is silently dropped. Call `release()`
 * last.
 */
package com.bridazo.kiosklite;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

// 짧은 신호음은 ToneGenerator, 한국어 음성은 TTS,
// 생일 멜로디는 직접 합성한 PCM 을 재생한다.
public final class Voice {
    // [주파수 Hz, 길이 ms] 한 쌍.
    private static final double[][] BIRTHDAY = {
            {392, 250}, {392, 150}, {440, 400}, {392, 400}, {523, 400}, {494, 800},
            {392, 250}, {392, 150}, {440, 400}, {392, 400}, {587, 400}, {523, 800}
    };

    private ToneGenerator tone;
    private TextToSpeech tts;
    private boolean ready;
    private Thread melodyThread;

    public Voice(Context context) {
        try {
            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
        } catch (RuntimeException ignored) {
            tone = null;
        }
        try {
            // The callback may run after the constructor returns, so it reads the `tts` field and
            // checks it for null.
            tts = new TextToSpeech(context.getApplicationContext(), status -> {
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    int r = tts.setLanguage(Locale.KOREAN);
                    // Speech is enabled only if Korean voice data is present and supported.
                    ready = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
                }
            });
        } catch (RuntimeException ignored) {
            tts = null;
        }
    }

    public void tap() {
        if (tone != null) tone.startTone(ToneGenerator.TONE_DTMF_5, 45);
    }

    public void success(String text) {
        if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_ACK, 180);
        speak(text, TextToSpeech.QUEUE_FLUSH);
    }

    public void birthday(String text) {
        // The melody plays on its own thread while speech starts at once, so the two overlap.
        playMelody();
        speak(text, TextToSpeech.QUEUE_FLUSH);
    }

    public void failure() {
        if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_NACK, 300);
    }

    private void speak(String text, int queueMode) {
        // Until the init callback sets `ready`, any text is discarded rather than queued.
        if (ready && tts != null) tts.speak(text, queueMode, null);
    }

    private void playMelody() {
        // A call made while the melody is still playing is ignored, so melodies never overlap.
        if (melodyThread != null && melodyThread.isAlive()) return;
        melodyThread = new Thread(() -> {
            final int sampleRate = 22050;
            int total = 0;
            // Each note's length in samples is truncated the same way here and in the loop below.
            // For example, 250 ms gives 5512 samples, so the offsets fill `pcm` exactly.
            for (double[] n : BIRTHDAY) total += (int) (sampleRate * n[1] / 1000.0);
            short[] pcm = new short[total];

            int offset = 0;
            for (double[] n : BIRTHDAY) {
                int samples = (int) (sampleRate * n[1] / 1000.0);
                // For every note in the table, `samples / 4` is at least 826, so the fade is
                // always 400 samples.
                int fade = Math.min(400, samples / 4); // short fade-in to avoid clicks
                for (int i = 0; i < samples; i++) {
                    // 기음과 2배음을 섞은 부드러운 소리, 서서히 줄어드는 감쇠
                    double env = i < fade ? (double) i / fade : Math.max(0.0, 1.0 - (double) (i - fade) / (samples - fade) * 0.9);
                    double fundamental = Math.sin(2.0 * Math.PI * n[0] * i / sampleRate);
                    double secondHarmonic = Math.sin(2.0 * Math.PI * n[0] * 2.0 * i / sampleRate);
                    double value = (0.45 * fundamental + 0.12 * secondHarmonic);
                    // The peak is 0.57 × 0.5 × 32767, about 9339, well within the short range.
                    pcm[offset + i] = (short) (value * env * Short.MAX_VALUE * 0.5);
                }
                offset += samples;
            }

            AudioTrack t = null;
            try {
                t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        pcm.length * 2, AudioTrack.MODE_STATIC);
                t.write(pcm, 0, pcm.length);
                t.play();
                // The AudioTrack is kept alive for the clip's length, about 4800 ms, plus 200 ms
                // before it is released.
                Thread.sleep(pcm.length * 1000L / sampleRate + 200);
            } catch (Exception ignored) {
            } finally {
                if (t != null) {
                    try {
                        t.release();
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        });
        // As a daemon thread, it does not keep the process alive.
        melodyThread.setDaemon(true);
        melodyThread.start();
    }

    // TTS 와 신호음 자원을 놓아준다.
    public void release() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
