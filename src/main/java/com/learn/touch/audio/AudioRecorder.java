/*
 * Wraps one MediaRecorder at a time for a fixed output file. start tears down any running
 * recording, then sets up and starts a new one. stop finishes the recording and releases the
 * recorder.
 */
package com.learn.touch.audio;

import android.media.MediaRecorder;

import com.learn.lib.util.AndroidUtils;

import java.io.File;

/**
 * Records the microphone as AAC (ADTS) into one file, from start to stop. Used by the canvas to
 * record the voice that goes with the timed drawing operations.
 */
public class AudioRecorder {

    private final File file;

    private MediaRecorder recorder;

    public AudioRecorder(File file) {
        this.file = file;
    }

    /**
     * Returns false when recording could not start (no microphone or permission); the file is
     * then not written.
     */
    public boolean start() {
        // Ends any recording still running first, so a repeated start never leaves two recorders
        // on the file.
        stop();
        try {
            File dir = file.getParentFile();
            // The directory is created here because the recorder only opens the file path it is
            // given.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            recorder = new MediaRecorder();
            // The setters run in the order MediaRecorder requires: source, then output format,
            // then encoder and output file, then prepare and start. Any other order throws
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            AndroidUtils.debugPrint("AudioRecorder start failed: " + e);
            // A half-set-up recorder is released so the next start begins clean and stop has
            // nothing to stop.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            return false;
        }
    }

    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop right after start throws; the file then holds no audio
                AndroidUtils.debugPrint("AudioRecorder stop failed: " + e);
            }
            // Release runs even when stop threw, so the native recorder is always freed.
            recorder.release();
            recorder = null;
        }
    }
}
