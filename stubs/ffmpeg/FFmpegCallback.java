// Stand-in for the ffmpeg wrapper's callback (package ffmpeg; wrapper not served); called on the main thread.
package ffmpeg;

public interface FFmpegCallback {

    void onProgress(float progress);

    void onSuccess();

    void onFailure();
}
