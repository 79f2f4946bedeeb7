// Replaces the recorder library com.zlw.main.recorderlib: only the members RecordAudio calls.
package com.zlw.main.recorderlib.recorder.listener;

/** Each buffer read: its level in dB, false when the microphone gives nothing, its peak. */
public interface RecordSoundSizeListener {
    void onSoundSize(int soundSize, boolean isPermission, int value);
}
