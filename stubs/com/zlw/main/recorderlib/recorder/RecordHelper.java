// Replaces the recorder library com.zlw.main.recorderlib: only the members RecordAudio calls.
package com.zlw.main.recorderlib.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Turns a recorded PCM file into the result file in the chosen format. */
public class RecordHelper {

    public enum RecordState {
        IDLE, RECORDING, PAUSE, STOP, FINISH
    }

    /** The sampling frequencies of an ADTS header, by their index. */
    private static final List<Integer> ADTS_RATES = Arrays.asList(96000, 88200, 64000, 48000, 44100,
            32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);

    /**
     * Unlike the library's RecordHelper, which records through AudioRecord itself, this stub only
     * converts a PCM file that was already recorded.
     */
    public static void writeResult(File pcmFile, File result, RecordConfig config) throws IOException {
        byte[] pcm = Files.readAllBytes(pcmFile.toPath());
        try (OutputStream out = new FileOutputStream(result)) {
            switch (config.format) {
                case PCM:
                    out.write(pcm);
                    break;
                case MP3:
                    writeMp3(to16Bit(pcm, config), out, config);
                    break;
                case AAC:
                    writeAac(to16Bit(pcm, config), out, config);
                    break;
                default:
                    out.write(wavHeader(pcm.length, config));
                    out.write(pcm);
                    break;
            }
        }
    }

    /** Widens unsigned 8-bit samples to signed 16-bit little-endian ones. */
    private static byte[] to16Bit(byte[] pcm, RecordConfig config) {
        if (config.getBits() == 16) return pcm;
        byte[] wide = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            wide[2 * i + 1] = (byte) ((pcm[i] & 0xff) - 128);
        }
        return wide;
    }

    private static byte[] wavHeader(int dataLength, RecordConfig config) {
        int blockAlign = config.getChannels() * config.getBits() / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) config.getChannels())
                .putInt(config.sampleRate).putInt(config.sampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) config.getBits())
                .put("data".getBytes()).putInt(dataLength);
        return header.array();
    }

    private static void writeMp3(byte[] pcm, OutputStream out, RecordConfig config) throws IOException {
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(config.sampleRate, 16,
                config.getChannels(), true, false), LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO,
                LameEncoder.QUALITY_MIDDLE, false);
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        int chunk = encoder.getPCMBufferSize();
        for (int offset = 0; offset < pcm.length; offset += chunk) {
            out.write(mp3, 0, encoder.encodeBuffer(pcm, offset, Math.min(chunk, pcm.length - offset), mp3));
        }
        out.write(mp3, 0, encoder.encodeFinish(mp3));
        encoder.close();
    }

    /** Encodes AAC-LC with Android's encoder and writes each frame behind an ADTS header. */
    private static void writeAac(byte[] pcm, OutputStream out, RecordConfig config) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, config.sampleRate,
                config.getChannels());
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int offset = 0;
        boolean inputDone = false;
        while (true) {
            int in = inputDone ? -1 : codec.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                int length = Math.min(buffer.remaining(), pcm.length - offset);
                buffer.put(pcm, offset, length);
                offset += length;
                inputDone = length == 0;
                codec.queueInputBuffer(in, 0, length, 0, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
            int outIndex = codec.dequeueOutputBuffer(info, 10000);
            if (outIndex < 0) continue;
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                byte[] frame = new byte[info.size];
                ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                buffer.position(info.offset);
                buffer.get(frame);
                out.write(adtsHeader(frame.length + 7, config));
                out.write(frame);
            }
            codec.releaseOutputBuffer(outIndex, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
        }
        codec.stop();
        codec.release();
    }

    private static byte[] adtsHeader(int length, RecordConfig config) {
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int rate = ADTS_RATES.indexOf(config.sampleRate);
        int channels = config.getChannels();
        return new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) (((profile - 1) << 6) + (rate << 2) + (channels >> 2)),
                (byte) (((channels & 3) << 6) + (length >> 11)), (byte) ((length & 0x7FF) >> 3),
                (byte) (((length & 7) << 5) + 0x1F), (byte) 0xFC};
    }
}
