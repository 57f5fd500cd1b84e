// Stands in for IdealRecorder's StatusListener (com.github.ideastudios:IdealRecorder, not served). Every
// call arrives on the main thread.
package tech.oom.idealrecorder;

public class StatusListener {
    /** Recording started. */
    public void onStartRecording() {
    }

    /** Recording stopped (after onFileSaveSuccess or onFileSaveFailed). */
    public void onStopRecording() {
    }

    /** One buffer of 16-bit samples; only the first length are valid. */
    public void onRecordData(short[] data, int length) {
    }

    /** The WAV file was saved at fileUri. */
    public void onFileSaveSuccess(String fileUri) {
    }

    /** Recording or saving failed (this stand-in reports a failed start here too). */
    public void onFileSaveFailed(String error) {
    }
}
