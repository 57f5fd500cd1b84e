// Stands in for the recorder library (IdealRecorder) under the obfuscated names its caller uses:
// records 16-bit PCM with AudioRecord on a worker thread and saves a RIFF/WAVE file.
package m.a.a;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import app.stubs.b;

public class a {
    /** Recording settings: audio source, sample rate, channel mask and encoding (AudioRecord constants). */
    public static class i_2 {
        final int audioSource, sampleRate, channelConfig, audioFormat;

        public i_2(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }

    private static a instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String path;
    private i_2 config = new i_2(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private int maxMs = Integer.MAX_VALUE;
    private b listener;
    private volatile Thread worker;

    public static synchronized a j() {
        if (instance == null) instance = new a();
        return instance;
    }

    public void r(String path) {
        this.path = path;
    }

    public void q(i_2 config) {
        this.config = config;
    }

    public void p(int maxMs) {
        this.maxMs = maxMs;
    }

    /** The volume interval: the listener has no volume callback, so there is nothing to time. */
    public void t(long volumeIntervalMs) {
    }

    public void s(b listener) {
        this.listener = listener;
    }

    /** Starts a take; false if one is already running. */
    public synchronized boolean u() {
        if (worker != null) return false;
        final String file = path;
        final i_2 cfg = config;
        final int max = maxMs;
        final b l = listener;
        worker = new Thread(() -> record(file, cfg, max, l), "recorder");
        worker.start();
        return true;
    }

    /** Stops the running take; the file is finished and the listener told on the worker's way out. */
    public synchronized void v() {
        worker = null;
    }

    private void post(b l, Runnable r) {
        if (l != null) main.post(r);
    }

    private void record(String file, i_2 cfg, int maxMs, b l) {
        int channels = Integer.bitCount(cfg.channelConfig);
        int min = AudioRecord.getMinBufferSize(cfg.sampleRate, cfg.channelConfig, cfg.audioFormat);
        AudioRecord rec = null;
        RandomAccessFile out = null;
        String error = null;
        try {
            if (min <= 0) throw new IllegalStateException("unsupported recording settings");
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(new byte[44]); // header, filled in at the end
            rec = new AudioRecord(cfg.audioSource, cfg.sampleRate, cfg.channelConfig, cfg.audioFormat, min * 2);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("AudioRecord not initialised");
            rec.startRecording();
            if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException("AudioRecord did not start");
        } catch (Exception e) { // SecurityException without RECORD_AUDIO, IO errors, bad settings
            error = "start failed: " + e.getMessage();
        }
        if (error == null) {
            post(l, () -> l.f());
            long maxSamples = (long) maxMs * cfg.sampleRate * channels / 1000, written = 0, begin = System.nanoTime();
            short[] buffer = new short[Math.max(channels, min / 2)];
            try {
                while (worker == Thread.currentThread() && written < maxSamples) {
                    int n = rec.read(buffer, 0, (int) Math.min(buffer.length, maxSamples - written));
                    if (n < 0) throw new IOException("AudioRecord read error " + n);
                    ByteBuffer bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
                    bytes.asShortBuffer().put(buffer, 0, n);
                    out.write(bytes.array());
                    written += n;
                    final short[] data = Arrays.copyOf(buffer, n);
                    post(l, () -> l.c(data, n));
                    // A device's read blocks until samples exist; never run ahead of real time elsewhere.
                    long ahead = written * 1000 / ((long) cfg.sampleRate * channels) - (System.nanoTime() - begin) / 1000000;
                    if (ahead > 0) Thread.sleep(ahead);
                }
                out.seek(0);
                out.write(header(cfg.sampleRate, channels, written * 2));
            } catch (Exception e) {
                error = "recording failed: " + e.getMessage();
            }
        }
        if (rec != null) {
            try {
                rec.stop();
            } catch (IllegalStateException ignored) {
            }
            rec.release();
        }
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            if (error == null) error = "save failed: " + e.getMessage();
        }
        synchronized (this) {
            if (worker == Thread.currentThread()) worker = null;
        }
        final String message = error;
        post(l, () -> {
            if (message == null) l.b(file);
            else l.a(message);
            l.g();
        });
    }

    private static byte[] header(int rate, int channels, long dataBytes) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt((int) (36 + dataBytes)).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt((int) dataBytes);
        return h.array();
    }
}
