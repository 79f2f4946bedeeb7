// Replaces the recorder library com.zlw.main.recorderlib: only the members RecordAudio calls.
package com.zlw.main.recorderlib;

import android.app.Application;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into a temporary PCM file on a thread of its own, then writes the
 * result in the chosen format. Listeners are called on the thread where the change happens.
 */
public class RecordManager {

    private static final String TAG = "RecordManager";
    private static final int FFT_SIZE = 128;
    private static RecordManager instance;

    private Application context;
    private boolean showLog;
    private RecordConfig config = new RecordConfig();
    private volatile RecordState state = RecordState.IDLE;
    private Thread recordThread;
    private RecordStateListener stateListener;
    private RecordSoundSizeListener soundSizeListener;
    private RecordResultListener resultListener;
    private RecordFftDataListener fftDataListener;

    public static synchronized RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    public void init(Application application, boolean showLog) {
        this.context = application;
        this.showLog = showLog;
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        config.setFormat(format);
    }

    public RecordConfig getRecordConfig() {
        return config;
    }

    public void changeRecordConfig(RecordConfig config) {
        this.config = config;
    }

    public void changeRecordDir(String recordDir) {
        config.setRecordDir(recordDir);
    }

    public RecordState getState() {
        return state;
    }

    /**
     * Here start opens the recorder and spawns its thread directly, while the library's start
     * hands recording to its RecordService through an Intent and records from that service.
     */
    public void start() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) return;
        try {
            // A recording that is still being written finishes first.
            if (recordThread != null) recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        RecordConfig recordConfig = config;
        String name = "record_" + System.currentTimeMillis();
        File pcmFile = new File(recordConfig.getRecordDir(), name + ".tmp");
        File result = new File(recordConfig.getRecordDir(), name + "." + recordConfig.getFormat().name().toLowerCase());
        int bufferSize = AudioRecord.getMinBufferSize(recordConfig.getSampleRate(),
                recordConfig.getChannelConfig(), recordConfig.getEncodingConfig());
        AudioRecord audioRecord = null;
        FileOutputStream out;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordConfig.getSampleRate(),
                    recordConfig.getChannelConfig(), recordConfig.getEncodingConfig(), bufferSize);
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("the recorder did not start");
            }
            out = new FileOutputStream(pcmFile);
        } catch (Exception e) {
            if (audioRecord != null) audioRecord.release();
            if (stateListener != null) stateListener.onError(e.toString());
            changeState(RecordState.IDLE);
            return;
        }
        changeState(RecordState.RECORDING);
        if (RecordService.isShowNotification) RecordService.showNotification(context);
        AudioRecord recorder = audioRecord;
        recordThread = new Thread(() -> record(recorder, bufferSize, out, pcmFile, result, recordConfig), "RecordManager");
        recordThread.start();
    }

    public void pause() {
        if (state == RecordState.RECORDING) changeState(RecordState.PAUSE);
    }

    public void resume() {
        if (state == RecordState.PAUSE) changeState(RecordState.RECORDING);
    }

    public void stop() {
        if (state != RecordState.RECORDING && state != RecordState.PAUSE) return;
        changeState(RecordState.STOP);
        RecordService.cancelNotification(context);
    }

    public void setNotificationText(String text) {
        RecordService.notificationText = text;
        if (RecordService.isShowNotification && (state == RecordState.RECORDING || state == RecordState.PAUSE)) {
            RecordService.showNotification(context);
        }
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        soundSizeListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    public void setRecordFftDataListener(RecordFftDataListener listener) {
        fftDataListener = listener;
    }

    private void changeState(RecordState newState) {
        state = newState;
        if (showLog) Log.d(TAG, "state: " + newState);
        if (stateListener != null) stateListener.onStateChange(newState);
    }

    private void record(AudioRecord audioRecord, int bufferSize, FileOutputStream out, File pcmFile, File result,
                        RecordConfig recordConfig) {
        byte[] buffer = new byte[bufferSize];
        boolean eightBit = recordConfig.getBits() == 8;
        int gate = (int) (recordConfig.getReduceNoise() * 32768);
        try {
            try (FileOutputStream pcmOut = out) {
                while (state != RecordState.STOP) {
                    int length = audioRecord.read(buffer, 0, buffer.length);
                    if (state != RecordState.RECORDING) continue;
                    int count = Math.max(length, 0) / (eightBit ? 1 : 2);
                    short[] samples = new short[count];
                    long squares = 0;
                    int peak = 0;
                    for (int i = 0; i < count; i++) {
                        int sample = eightBit ? ((buffer[i] & 0xff) - 128) << 8
                                : (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
                        samples[i] = (short) sample;
                        squares += (long) sample * sample;
                        peak = Math.max(peak, Math.abs(sample));
                        if (Math.abs(sample) < gate) {
                            if (eightBit) buffer[i] = (byte) 128;
                            else buffer[2 * i] = buffer[2 * i + 1] = 0;
                        }
                    }
                    if (count > 0) pcmOut.write(buffer, 0, length);
                    double rms = count > 0 ? Math.sqrt((double) squares / count) : 0;
                    if (soundSizeListener != null) {
                        soundSizeListener.onSoundSize(rms > 1 ? (int) (20 * Math.log10(rms)) : 0, peak > 0, peak);
                    }
                    if (fftDataListener != null) fftDataListener.onFftData(spectrum(samples));
                }
            }
            audioRecord.release();
            RecordHelper.writeResult(pcmFile, result, recordConfig);
        } catch (IOException | RuntimeException e) {
            audioRecord.release();
            if (stateListener != null) stateListener.onError(e.toString());
            changeState(RecordState.IDLE);
            pcmFile.delete();
            return;
        }
        pcmFile.delete();
        changeState(RecordState.FINISH);
        if (resultListener != null) resultListener.onResult(result);
        changeState(RecordState.IDLE);
    }

    /** The magnitudes of a plain DFT over the first samples, scaled to 0..127. */
    private static byte[] spectrum(short[] samples) {
        int n = Math.min(FFT_SIZE, samples.length);
        byte[] magnitudes = new byte[n / 2];
        for (int k = 0; k < n / 2; k++) {
            double re = 0, im = 0;
            for (int i = 0; i < n; i++) {
                re += samples[i] * Math.cos(2 * Math.PI * k * i / n);
                im -= samples[i] * Math.sin(2 * Math.PI * k * i / n);
            }
            magnitudes[k] = (byte) Math.min(127, Math.hypot(re, im) / n / 256);
        }
        return magnitudes;
    }
}
