// Stand-in for IdealRecorder's tech.oom.idealrecorder.IdealRecorder (library not served): records 16-bit PCM with
// android.media.AudioRecord on a worker thread, reports it on the main thread and saves it as a WAV file on stop.
package tech.oom.idealrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class IdealRecorder {
    private static final IdealRecorder INSTANCE = new IdealRecorder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String filePath;
    private RecordConfig config;
    private long maxRecordTime = Long.MAX_VALUE;
    private StatusListener listener;
    /** The running recording's token; null when idle. */
    private volatile Object session;

    /**
     * Usable at once here; the library's recorder first needs init(context) before it can record.
     */
    public static IdealRecorder getInstance() {
        return INSTANCE;
    }

    public IdealRecorder setRecordFilePath(String path) {
        filePath = path;
        return this;
    }

    public IdealRecorder setRecordConfig(RecordConfig config) {
        this.config = config;
        return this;
    }

    public IdealRecorder setMaxRecordTime(long maxRecordTimeMillis) {
        maxRecordTime = maxRecordTimeMillis;
        return this;
    }

    /** Taken and not kept: this stand-in reports no volume. */
    public IdealRecorder setVolumeInterval(long intervalMillis) {
        return this;
    }

    public IdealRecorder setStatusListener(StatusListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean start() {
        if (session != null) return false;
        RecordConfig c = config;
        int bufferSize = AudioRecord.getMinBufferSize(c.sampleRate, c.channelConfig, c.audioFormat);
        AudioRecord record = new AudioRecord(c.audioSource, c.sampleRate, c.channelConfig, c.audioFormat, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return false;
        }
        int channels = c.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        StatusListener l = listener;
        String path = filePath;
        long max = maxRecordTime;
        Object token = new Object();
        session = token;
        record.startRecording();
        mainHandler.post(l::onStartRecording);
        new Thread(() -> record(token, record, new short[bufferSize / 2], path, c.sampleRate, channels, max, l)).start();
        return true;
    }

    public void stop() {
        session = null;
    }

    private void record(Object token, AudioRecord record, short[] buf, String path, int rate, int channels, long max, StatusListener l) {
        long start = System.nanoTime();
        long samples = 0;
        String error = null;
        // With no path set, this open throws and the listener gets onFileSaveFailed; the library
        // instead records without saving a file when no path is set.
        try (RandomAccessFile out = new RandomAccessFile(path, "rw")) {
            out.setLength(0);
            out.write(new byte[44]);
            ByteBuffer bytes = ByteBuffer.allocate(buf.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            while (session == token && (System.nanoTime() - start) / 1000000 < max) {
                int n = record.read(buf, 0, buf.length);
                if (n < 0) throw new IllegalStateException("AudioRecord read error " + n);
                bytes.clear();
                bytes.asShortBuffer().put(buf, 0, n);
                out.write(bytes.array(), 0, n * 2);
                samples += n;
                short[] data = Arrays.copyOf(buf, n);
                mainHandler.post(() -> l.onRecordData(data, n));
                // Keeps pace with real time when the source returns at once instead of blocking.
                long ahead = samples * 1000 / ((long) rate * channels) - (System.nanoTime() - start) / 1000000;
                if (ahead > 0) Thread.sleep(ahead);
            }
            out.seek(0);
            out.write(wavHeader(samples * 2, rate, channels));
        } catch (Exception e) {
            error = e.toString();
        }
        if (session == token) session = null;
        record.stop();
        record.release();
        String failure = error;
        mainHandler.post(() -> {
            l.onStopRecording();
            if (failure == null) l.onFileSaveSuccess(path);
            else l.onFileSaveFailed(failure);
        });
    }

    private static byte[] wavHeader(long dataLength, int rate, int channels) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (36 + dataLength)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put("data".getBytes()).putInt((int) dataLength);
        return b.array();
    }

    /** Recording parameters; samples are read as 16-bit PCM. */
    public static class RecordConfig {
        private final int audioSource;
        private final int sampleRate;
        private final int channelConfig;
        private final int audioFormat;

        public RecordConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }
}
