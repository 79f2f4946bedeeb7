// Replaces the recorder library com.zlw.main.recorderlib: only the members RecordAudio calls.
package com.zlw.main.recorderlib.recorder.listener;

/** Each buffer read: the magnitude spectrum of its first samples. */
public interface RecordFftDataListener {
    void onFftData(byte[] data);
}
