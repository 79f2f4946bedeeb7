package com.quanovex.uni_recordaudio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's microphone in the example and the tests: each recorder reads {@link #sound},
 * looped, as fast as a device would deliver it, or silence without it.
 */
@Implements(AudioRecord.class)
public class Microphone {

    /** What the microphone hears, in the recorder's sample format. */
    static byte[] sound;

    /** Set while another app holds the microphone: recorders open but do not start. */
    static boolean busy;
    /** The recorder that asked to start last. */
    static AudioRecord last;

    @RealObject
    private AudioRecord record;
    private long started;
    /**
     * Bytes handed out so far: the position in the looped sound and the count used for pacing.
     */
    private long played;

    /** A tenth of a second in whole frames, for any sample format. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // At 16000 Hz, mono, 16-bit: 16000 / 10 * 1 * 2 = 3200 bytes.
        return sampleRate / 10 * channelCount * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        last = record;
        // Kept even when the start fails, so a test can inspect a recorder that never started.
        return busy ? AudioRecord.ERROR : AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] buffer, int offset, int size, boolean isBlocking) {
        if (started == 0) started = System.nanoTime();
        for (int i = 0; i < size; i++, played++) {
            buffer[offset + i] = sound == null ? 0 : sound[(int) (played % sound.length)];
        }
        int bytesPerSecond = record.getSampleRate() * record.getChannelCount()
                * (record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        // When the bytes read so far are due in real time: 32000 bytes of 16 kHz 16-bit mono fall
        // one second after the first read.
        long due = started + played * 1_000_000_000L / bytesPerSecond;
        RecordAudioExample.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
        return size;
    }
}
