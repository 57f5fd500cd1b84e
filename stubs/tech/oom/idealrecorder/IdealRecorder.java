// Stands in for IdealRecorder (com.github.ideastudios:IdealRecorder, not served): records 16-bit PCM
// with AudioRecord on a worker thread and saves a RIFF/WAVE file.
package tech.oom.idealrecorder;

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

public class IdealRecorder {
    /** Recording settings: audio source, sample rate, channel mask and encoding (AudioRecord constants). */
    public static class RecordConfig {
        final int audioSource, sampleRate, channelConfig, audioFormat;

        public RecordConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }

    private static IdealRecorder instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String path;
    private RecordConfig config = new RecordConfig(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private long maxMs = Integer.MAX_VALUE;
    private StatusListener listener;
    private volatile Thread worker;

    public static synchronized IdealRecorder getInstance() {
        if (instance == null) instance = new IdealRecorder();
        return instance;
    }

    public void setRecordFilePath(String path) {
        this.path = path;
    }

    public void setRecordConfig(RecordConfig config) {
        this.config = config;
    }

    public void setMaxRecordTime(long maxMs) {
        this.maxMs = maxMs;
    }

    /** The volume interval: the listener has no volume callback, so there is nothing to time. */
    public void setVolumeInterval(long volumeIntervalMs) {
    }

    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /** Starts a take; false if one is already running. */
    public synchronized boolean start() {
        if (worker != null) return false;
        final String file = path;
        final RecordConfig cfg = config;
        final long max = maxMs;
        final StatusListener l = listener;
        worker = new Thread(() -> record(file, cfg, max, l), "recorder");
        worker.start();
        return true;
    }

    /** Stops the running take; the file is finished and the listener told on the worker's way out. */
    public synchronized void stop() {
        worker = null;
    }

    private void post(StatusListener l, Runnable r) {
        if (l != null) main.post(r);
    }

    private void record(String file, RecordConfig cfg, long maxMs, StatusListener l) {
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
            post(l, () -> l.onStartRecording());
            long maxSamples = maxMs * cfg.sampleRate * channels / 1000, written = 0, begin = System.nanoTime();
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
                    post(l, () -> l.onRecordData(data, n));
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
            if (message == null) l.onFileSaveSuccess(file);
            else l.onFileSaveFailed(message);
            l.onStopRecording();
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
