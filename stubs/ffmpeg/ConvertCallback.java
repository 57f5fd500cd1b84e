// Stands in for the FFmpeg wrapper's ConvertCallback (an unserved Android FFmpeg library).
package ffmpeg;

public interface ConvertCallback {
    void onProgress(float progress);

    void onFailure();

    void onSuccess();
}
