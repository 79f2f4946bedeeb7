// Replaces the recorder library com.zlw.main.recorderlib: only the members RecordAudio calls.
package com.zlw.main.recorderlib.recorder;

import android.media.AudioFormat;

/** How to record: format, rate, sample width, channels, noise gate and folder. */
public class RecordConfig {

    public enum RecordFormat {
        MP3, WAV, PCM, AAC
    }

    RecordFormat format = RecordFormat.WAV;
    int sampleRate = 16000;
    int encodingConfig = AudioFormat.ENCODING_PCM_16BIT;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    float reduceNoise;
    /**
     * No folder is set here, so it stays null until changeRecordDir; the library starts it at a
     * Record folder on external storage.
     */
    String recordDir;

    public void setFormat(RecordFormat format) {
        this.format = format;
    }

    public void setRecordDir(String recordDir) {
        this.recordDir = recordDir;
    }

    public RecordConfig setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public RecordConfig setEncodingConfig(int encodingConfig) {
        this.encodingConfig = encodingConfig;
        return this;
    }

    public RecordConfig setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
        return this;
    }

    /** Samples below this fraction of full scale are recorded as silence; 0 keeps them. */
    public RecordConfig setReduceNoise(float reduceNoise) {
        this.reduceNoise = reduceNoise;
        return this;
    }

    public RecordFormat getFormat() {
        return format;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getEncodingConfig() {
        return encodingConfig;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public float getReduceNoise() {
        return reduceNoise;
    }

    public String getRecordDir() {
        return recordDir;
    }

    public int getChannels() {
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public int getBits() {
        return encodingConfig == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }
}
