// Stand-in for IdealRecorder's tech.oom.idealrecorder.StatusListener (library not served); called on the main thread.
package tech.oom.idealrecorder;

public abstract class StatusListener {

    public void onStartRecording() {
    }

    public void onRecordData(short[] data, int length) {
    }

    public void onStopRecording() {
    }

    public void onFileSaveFailed(String error) {
    }

    public void onFileSaveSuccess(String fileUri) {
    }
}
