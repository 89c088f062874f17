// Stand-in for Tencent file ASR's com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizer: the cloud is out of
// reach, so the audio is converted with ffmpeg and recognised locally by pocketsphinx_continuous on a worker thread.
package com.tencent.cloud.qcloudasrsdk.recognizer;

import android.os.Handler;
import android.os.Looper;
import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class QCloudFileRecognizer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private QCloudFileRecognizerListener callback;

    /**
     * Ignores the app id and keys, unlike Tencent's recognizer, which uses them to authenticate
     * its cloud requests; nothing is sent over the network here.
     */
    public QCloudFileRecognizer(String appId, String secretId, String secretKey) {
    }

    public void setCallback(QCloudFileRecognizerListener callback) {
        this.callback = callback;
    }

    public void recognize(QCloudFileRecognitionParams params) {
        long requestId = System.currentTimeMillis();
        byte[] data = params.getData();
        new Thread(() -> {
            String result = null;
            Exception error = null;
            try {
                result = transcribe(data);
            } catch (Exception e) {
                error = e;
            }
            String text = result;
            Exception exception = error;
            mainHandler.post(() -> callback.recognizeResult(this, requestId, text, text != null ? 2 : 3, exception));
        }).start();
    }

    private static String transcribe(byte[] data) throws IOException, InterruptedException {
        File in = File.createTempFile("asr", ".in");
        File wav = File.createTempFile("asr", ".wav");
        try {
            Files.write(in.toPath(), data);
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-i", in.getPath(), "-ar", "16000", "-ac", "1", wav.getPath())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (ffmpeg.waitFor() != 0) throw new IOException("ffmpeg could not convert the audio");
            Process sphinx = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(sphinx.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
            if (sphinx.waitFor() != 0 || text.isEmpty()) throw new IOException("pocketsphinx recognised nothing");
            double seconds = (wav.length() - 44) / 32000.0;
            return String.format(Locale.US, "[0:00.000,%d:%06.3f]  %s", (int) seconds / 60, seconds % 60, text);
        } finally {
            in.delete();
            wav.delete();
        }
    }
}
