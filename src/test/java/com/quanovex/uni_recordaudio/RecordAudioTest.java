/*
 * Runs the RecordAudio module end to end under Robolectric, with Microphone playing a known
 * one-second 440 Hz tone in a loop. Before each test, load builds a fresh Activity and module and
 * resets the Microphone statics. Tests then go through start, which grants the permission when it
 * is missing, waits with waitSeconds, and call stop, which blocks for the result. Progress
 * callbacks land in a thread-safe list and stop results in a blocking queue, because they can
 * arrive from other threads. The assertions check the result codes the tests expect, the files
 * written, the WAV headers and the format markers.
 */
package com.quanovex.uni_recordaudio;

import static com.quanovex.uni_recordaudio.RecordAudioExample.answer;
import static com.quanovex.uni_recordaudio.RecordAudioExample.callback;
import static com.quanovex.uni_recordaudio.RecordAudioExample.waitSeconds;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity page;
    private RecordAudio module;
    /**
     * Copy-on-write because callbacks can add entries from another thread while a test streams
     * over the list.
     */
    private final List<JSONObject> progress = new CopyOnWriteArrayList<>();
    /**
     * A blocking queue lets stop wait for a result that another thread delivers.
     */
    private final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
    /**
     * Progress data is cast to JSONObject; any other type throws ClassCastException inside the
     * callback.
     */
    private final JSCallback onProgress = callback(data -> progress.add((JSONObject) data));
    /**
     * 32000 bytes is one second of 16-bit mono at 16 kHz: 16000 samples of 2 bytes each.
     */
    private final byte[] tone = new byte[32000];

    @Before
    public void load() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = RecordAudioExample.load(page);
        // A second of a 440 Hz tone, 16-bit mono at 16 kHz.
        ByteBuffer samples = ByteBuffer.wrap(tone).order(ByteOrder.LITTLE_ENDIAN);
        // 16000 samples at amplitude 8000 of the 32767 maximum; sample 0 is 0 and sample 9 is
        // about 8000·sin(1.55) ≈ 7998.
        for (int i = 0; i < tone.length / 2; i++) {
            samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        // These statics outlive a test, and probesFindMicrophoneAndCamera sets busy, so both are
        // reset every time.
        Microphone.sound = tone;
        Microphone.busy = false;
    }

    private void start(String options) {
        module.start(JSON.parseObject(options), onProgress);
        // Answers only when the permission is still missing; a second start in the same test finds
        // it already granted and makes no request.
        if (page.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            answer(page, module, true);
        }
    }

    private JSONObject stop() throws InterruptedException {
        module.stop(callback(data -> results.add((JSONObject) data)));
        // Waits at most 10 s; on timeout poll gives null, and callers that read fields from it
        // throw a NullPointerException.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private byte[] record(String options) throws Exception {
        start(options);
        // At the default 16 kHz, 16-bit mono, 0.3 s is about 9600 bytes of tone.
        waitSeconds(0.3);
        return Files.readAllBytes(new File(stop().getString("filePath")).toPath());
    }

    private boolean hasCode(int code) {
        return progress.stream().anyMatch(data -> data.getIntValue("code") == code);
    }

    @Test
    public void startThenStopGivesTheFile() throws Exception {
        // The module is expected to save into a "RecordAudio" folder inside saveDir, which the
        // assertions below check.
        start("{\"channel\":1,\"saveDir\":\"" + folder.getRoot() + "\"}");
        waitSeconds(0.5);
        JSONObject result = stop();
        File file = new File(result.getString("filePath"));
        assertEquals(0, result.getIntValue("code"));
        assertEquals(new File(folder.getRoot(), "RecordAudio"), file.getParentFile());
        assertEquals(file.length(), result.getLongValue("fileSize"));
        // About 0.5 s was recorded, and the test expects a duration of 0.
        assertEquals(0, result.getIntValue("duration"));
        assertTrue(progress.stream().anyMatch(data -> data.getIntValue("code") == 2 && data.getIntValue("soundSize") > 0));
        byte[] wav = Files.readAllBytes(file.toPath());
        // Skips the 44-byte WAV header and compares the rest with the tone from its start. This
        // holds while the file stays under one second: 0.5 s is about 16000 bytes of the 32000.
        assertArrayEquals(Arrays.copyOf(tone, wav.length - 44), Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void permissionIsAskedThenAnswered() throws Exception {
        module.start(new JSONObject(), onProgress);
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        // The module is expected to ask with request code 1006 and to ask for the microphone and
        // the microphone foreground-service permission together.
        assertEquals(1006, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE},
                request.requestedPermissions);
        answer(page, module, false);
        // After a denial, the test expects the module's toast text.
        assertEquals("需要开启权限麦克风权限-才可以正常使用", ShadowToast.getTextOfLatestToast());
        waitSeconds(0.3);
        // A denial must not start recording, so no progress arrives.
        assertTrue(progress.isEmpty());
        // Answering the same pending request again with a grant is expected to start the
        // recording.
        answer(page, module, true);
        waitSeconds(0.3);
        assertTrue(hasCode(2));
        assertEquals(0, stop().getIntValue("code"));
    }

    @Test
    public void pauseAndResumeLeaveThePauseOut() throws Exception {
        start("{\"channel\":1}");
        // A resume with no pause before it must not send a code 1.
        module.resume();
        waitSeconds(0.3);
        assertFalse(hasCode(1));
        module.pause();
        // The second pause must be ignored: exactly one code 1 is counted.
        module.pause();
        assertEquals(1, progress.stream().filter(data -> data.getIntValue("code") == 1).count());
        // Progress from before the pause is cleared, so index 0 below is the first answer after
        // resume.
        waitSeconds(1);
        progress.clear();
        module.resume();
        // The first progress after resume is expected to report soundSize 0.
        assertEquals(0, progress.get(0).getIntValue("soundSize"));
        waitSeconds(0.3);
        // About 0.6 s were recorded over 1.6 s.
        assertTrue(stop().getLongValue("fileSize") < 32000);
    }

    @Test
    public void updateTimeCountsSeconds() throws Exception {
        List<Object> times = new CopyOnWriteArrayList<>();
        // Registered before start, so the ticks count from the beginning of the recording.
        module.updateTime(callback(times::add));
        start("{}");
        waitSeconds(2.3);
        stop();
        // After 2.3 s the test expects exactly two ticks, the integers 0 and 1.
        assertEquals(Arrays.asList(0, 1), times);
    }

    @Test
    public void setStreamVolumeSetsMusic() {
        module.setStreamVolume(5);
        // Reads the volume back from the music stream, the stream setStreamVolume is expected to
        // change.
        assertEquals(5, ((AudioManager) page.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void deleteCacheDeletesFilesOnly() throws Exception {
        start("{}");
        waitSeconds(0.3);
        File file = new File(stop().getString("filePath"));
        // The recording is expected inside a "RecordAudio" folder under
        // RecordAudio.getDiskCachePath(page).
        File dir = new File(RecordAudio.getDiskCachePath(page), "RecordAudio");
        assertEquals(dir, file.getParentFile());
        // An empty subfolder next to the recording, used to check that folders survive the delete.
        assertTrue(new File(dir, "kept").mkdir());
        module.deleteCache();
        // Gives the module time to finish before the folder is listed.
        waitSeconds(0.3);
        // Only the subfolder is expected to remain; the recording itself is gone.
        assertArrayEquals(new String[]{"kept"}, dir.list());
    }

    @Test
    public void updateNotificationTextChangesTheNotification() throws Exception {
        start("{\"showNotification\":true,\"notificationName\":\"Rec\",\"notificationText\":\"on\"}");
        module.updateNotificationText("still on");
        NotificationManager manager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted, whose text is expected to be updated in place.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Rec", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("still on", notification.extras.getString(Notification.EXTRA_TEXT));
        stop();
        // Stopping is expected to remove the notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void activityDestroyStopsAndGivesTheFile() throws Exception {
        // A snapshot of the live threads, so the thread that the next load starts can be found by
        // difference.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Loads a second module on the same page; findFirst().get() throws NoSuchElementException
        // unless that load started a new thread whose name begins with "Timer".
        module = RecordAudioExample.load(page);
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer")).findFirst().get();
        // The stop callback is registered before recording starts, so the destroy below can
        // deliver the result to it.
        module.stop(callback(data -> results.add((JSONObject) data)));
        start("{}");
        waitSeconds(0.3);
        module.onActivityDestroy();
        JSONObject result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(0, result.getIntValue("code"));
        // More than 44 bytes means the WAV holds sound beyond its header.
        assertTrue(new File(result.getString("filePath")).length() > 44);
        timer.join(1000);
        // The timer thread is expected to end within a second of the destroy.
        assertFalse(timer.isAlive());
    }

    private void call(String state) {
        page.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // A zero wait delivers the broadcast to its receivers on the main looper.
        waitSeconds(0);
    }

    @Test
    public void phoneCallPausesAndResumes() throws Exception {
        start("{}");
        waitSeconds(0.3);
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Going off-hook is expected to end with a code 1 progress.
        assertEquals(1, progress.get(progress.size() - 1).getIntValue("code"));
        call(TelephonyManager.EXTRA_STATE_IDLE);
        // Going back to idle is expected to end with a code 2 progress.
        assertEquals(2, progress.get(progress.size() - 1).getIntValue("code"));
        stop();
        progress.clear();
        // After stop, a call must not send any progress at all.
        call(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(progress.isEmpty());
    }

    @Test
    public void silentMicrophonePauses() {
        // With no sound, Microphone fills every read with zero bytes.
        Microphone.sound = null;
        start("{}");
        waitSeconds(0.3);
        // Passing a null callback stops the module with no result to collect.
        module.stop(null);
        // All-silent input is expected to leave a code 1 as the last progress.
        assertEquals(1, progress.get(progress.size() - 1).getIntValue("code"));
    }

    @Test
    public void probesFindMicrophoneAndCamera() {
        assertTrue(CheckAudioPermission.isAudioCanUse());
        assertTrue(CheckAudioPermission.isVoicePermission());
        assertTrue(CheckAudioPermission.isCameraCanUse());
        // While busy, Microphone's native_start reports ERROR, so probes can open a recorder but
        // not start it.
        Microphone.busy = true;
        assertFalse(CheckAudioPermission.isAudioCanUse());
        // Microphone.last is the recorder the probe tried to start; it is expected to be left
        // uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, Microphone.last.getState());
    }

    /** Rate, sample width and channels, read back from the WAV header. */
    @Test
    public void rateEncodeAndChannelRules() throws Exception {
        // In the 44-byte WAV header, offset 22 holds channels, 24 the sample rate and 34 the bits
        // per sample. A rate of 44000 is expected to come out as 16000, with 2 channels and 16
        // bits.
        ByteBuffer header = ByteBuffer.wrap(record("{\"rate\":44000}")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        // 8 kHz, 8-bit mono is expected to come through unchanged.
        header = ByteBuffer.wrap(record("{\"rate\":8000,\"encode\":8,\"channel\":1}")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(8, header.getShort(34));
    }

    @Test
    public void formatRule() throws Exception {
        byte[] mp3 = record("{\"format\":\"MP3\"}");
        // An MP3 frame starts with 11 set sync bits: all of byte 0 and the top three bits of byte
        // 1.
        assertTrue((mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
        byte[] pcm = record("{\"format\":\"pcm\",\"channel\":1}");
        // PCM has no header, so the file is expected to equal the start of the tone byte for byte.
        assertArrayEquals(Arrays.copyOf(tone, pcm.length), pcm);
        byte[] aac = record("{\"format\":\"Aac\"}");
        // An ADTS header starts with 12 set sync bits; masking byte 1 with 0xf6 keeps the sync
        // nibble and the two layer bits, which must be zero.
        assertTrue((aac[0] & 0xff) == 0xff && (aac[1] & 0xf6) == 0xf0);
        // "ogg" is expected to produce a RIFF, that is a WAV, file.
        assertEquals("RIFF", new String(record("{\"format\":\"ogg\"}"), 0, 4));
    }

    @Test
    public void recorderErrorReachesStart() throws Exception {
        // newFile creates an ordinary file, so a saveDir pointing at it cannot hold the recording
        // folder.
        File notAFolder = folder.newFile();
        start("{\"saveDir\":\"" + notAFolder + "\"}");
        // A recorder error is expected to reach the start callback as code -2 in its first
        // progress.
        assertEquals(-2, progress.get(0).getIntValue("code"));
    }
}
