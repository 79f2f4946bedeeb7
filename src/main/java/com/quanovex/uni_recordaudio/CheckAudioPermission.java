/*
 * Static probes that test hardware access by actually using it. Two methods open an AudioRecord on
 * the microphone and judge by whether recording starts. One opens the default camera and writes
 * its own parameters back, and one scans camera info for a given facing value. Failure is reported
 * as false rather than thrown, and the audio and camera probes release what they opened.
 */
package com.quanovex.uni_recordaudio;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class CheckAudioPermission {
    /**
     * Opens a 44100 Hz stereo 16-bit recorder from the microphone. If starting it throws, or it
     * does not reach RECORDSTATE_RECORDING, microphone access is treated as unavailable.
     * The recorder is released in every case.
     */
    public static boolean isAudioCanUse() {
        int sampleRate = 44100;
        // The buffer size comes from getMinBufferSize with the same rate, channel and encoding
        // that the constructor gets, so the two calls must stay in step.
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            audioRecord.release();
            return false;
        }
        //根据开始录音判断是否有录音权限
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            return false;
        }
        audioRecord.stop();
        audioRecord.release();
        return true;
    }

    public static boolean isVoicePermission() {
        AudioRecord audioRecord = null;
        try {
            // Uses 22050 Hz, mono, 16-bit. The recorder is opened twice with these settings, and
            // only the state after the first start is compared.
            int minSize = AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC
                    , 22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);

            audioRecord.startRecording();
            // Returning here still runs the finally block, so the first recorder is released on
            // this path as well.
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                // 开始录音后仍处于 RECORDSTATE_STOPPED，视为没有权限
                return false;
            }
            audioRecord.release();
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);

            audioRecord.startRecording();
            // The second recorder's state is read but not compared; reaching the return means only
            // that no exception was thrown.
            audioRecord.getRecordingState();
        } catch (Exception e) {
            return false;
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
        //判断是否有麦克风权限
        return true;
    }

    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            // Camera.open() with no id opens the first back-facing camera or returns null. A null
            // makes getParameters throw, which lands in the catch as not usable.
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false;
        }
        if (mCamera != null) {
            mCamera.release();
        }
        return canUse;
    }

    /**
     * Returns true as soon as any camera reports the requested facing value. Zero cameras, or any
     * exception while querying, gives false.
     */
    private static boolean checkCameraFacing(final int facing) {
        try {
            final int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, info);
                if (facing == info.facing) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
