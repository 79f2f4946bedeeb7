/*
 * Drives the RecordAudio module through a script of steps under Robolectric and prints what comes
 * back. run builds and resumes one Activity, attaches a module to it through load, and can replace
 * Microphone.sound with the samples of a WAV file named by -Dmic. It then splits -Dcalls on ';'
 * and maps each step's first word to a module call, a permission answer, a broadcast or a wait.
 * Callbacks are printed as JSON through printer. waitSeconds runs the main looper on a real clock,
 * so work the module posts there happens while recording goes on. RecordAudioTest reuses the
 * static helpers, and Microphone uses sleep to pace its reads.
 */
package com.quanovex.uni_recordaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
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
import java.util.function.Consumer;

/**
 * Does the Weex host's part: a page Activity, the module on it, the user's permission answers
 * and the microphone's sound, then runs the steps of -Dcalls and prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAudioExample {

    /** The page and the module on it, as the host loads it. */
    static RecordAudio load(Activity page) {
        // Set before the module exists, so anything that reads WXEnvironment.getApplication() sees
        // this page's application; the field is static, so each load replaces it for every module.
        WXEnvironment.sApplication = page.getApplication();
        RecordAudio module = new RecordAudio();
        // Assigned after construction, so the constructor runs without an instance; getContext
        // then returns the page Activity.
        module.mWXSDKInstance = new WXSDKInstance(page);
        return module;
    }

    /** The user's answer to the pending permission request, forwarded as the host does. */
    static void answer(Activity page, RecordAudio module, boolean grant) {
        // A request must already be pending: with none, request is null and the next line throws a
        // NullPointerException.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer; two permissions and a grant give
        // {GRANTED, GRANTED}.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting on the application shadow makes later checkSelfPermission calls report granted,
        // which RecordAudioTest.start relies on; a denial revokes nothing.
        if (grant) shadowOf(page.getApplication()).grantPermissions(request.requestedPermissions);
        // Passes the request's own code back, so the module can match its answer to the request it
        // made.
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main looper for the given time. */
    static void waitSeconds(double seconds) {
        // Wall-clock deadline: 0.3 gives 300 ms of looping, and 0 skips the loop entirely.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            // Runs everything posted to the main looper so far; the 20 ms sleeps let the recording
            // thread keep delivering sound in real time between idles.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // A last idle after the deadline, so even a zero wait runs pending work; the call step
        // depends on this to deliver its broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it, so the caller can still see the
            // interruption; the sleep itself ends early.
            Thread.currentThread().interrupt();
        }
    }

    static JSCallback callback(Consumer<Object> consumer) {
        // Both methods feed the same consumer, so one-shot and keep-alive answers look the same to
        // the caller.
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                consumer.accept(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                consumer.accept(data);
            }
        };
    }

    static JSCallback printer(String name) {
        // Prints the callback's name and its data as fastjson JSON, for example "stop: {...}".
        return callback(data -> System.out.println(name + ": " + JSON.toJSONString(data)));
    }

    /** The samples of a 16-bit PCM WAV file: its data chunk. */
    static byte[] wavSamples(File wav) throws Exception {
        // RIFF stores its sizes little-endian, so the buffer is ordered that way before any
        // getInt.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 12-byte RIFF header, leaving chunk at the first sub-chunk's four-letter id.
        int chunk = 12;
        while (!new String(file.array(), chunk, 4).equals("data")) {
            // Each chunk has an 8-byte id and size followed by its body; a 16-byte fmt chunk at 12
            // moves the position to 36. A file with no data chunk ends in an exception once the
            // position runs past the end.
            chunk += 8 + file.getInt(chunk + 4);
        }
        // The fmt chunk is never read, so the samples are used exactly as stored and should
        // already be in the format the recorder asks for.
        return Arrays.copyOfRange(file.array(), chunk + 8, chunk + 8 + file.getInt(chunk + 4));
    }

    @Test
    public void run() throws Exception {
        // setup runs the Activity through create, start and resume, so the page is live before the
        // module is attached.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        RecordAudio module = load(page);
        String mic = System.getProperty("mic", "");
        // Without -Dmic, Microphone.sound is left as it is.
        if (!mic.isEmpty()) Microphone.sound = wavSamples(new File(mic));
        String calls = System.getProperty("calls", "");
        // The default script registers updateTime, starts with default options, grants permission,
        // records for 3 s, then stops and waits 2 s for the result.
        if (calls.isEmpty()) calls = "updateTime;start {};grant;wait 3;stop;wait 2";
        for (String step : calls.split(";")) {
            step = step.trim();
            System.out.println("> " + step);
            // Splits only at the first space, so the argument keeps its own spaces: "start {\"a\":
            // 1}" gives "start" and "{\"a\": 1}".
            String[] words = step.split(" ", 2);
            String argument = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "start":
                    // An empty argument becomes an empty JSON object, so a bare "start" uses the
                    // module's defaults.
                    module.start(JSON.parseObject(argument.isEmpty() ? "{}" : argument), printer("start"));
                    break;
                case "grant":
                case "deny":
                    answer(page, module, words[0].equals("grant"));
                    break;
                case "pause":
                    module.pause();
                    break;
                case "resume":
                    module.resume();
                    break;
                case "stop":
                    module.stop(printer("stop"));
                    break;
                case "updateTime":
                    module.updateTime(printer("updateTime"));
                    break;
                case "setStreamVolume":
                    // The argument must be an integer; a missing one throws NumberFormatException
                    // and ends the run.
                    module.setStreamVolume(Integer.parseInt(argument));
                    AudioManager audio = (AudioManager) page.getSystemService(Context.AUDIO_SERVICE);
                    System.out.println("music volume: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                    break;
                case "updateNotificationText":
                    module.updateNotificationText(argument);
                    NotificationManager manager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Prints the title and text of every notification posted so far, not only the
                    // latest one.
                    for (Notification notification : shadowOf(manager).getAllNotifications()) {
                        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
                    }
                    break;
                case "deleteCache":
                    module.deleteCache();
                    break;
                case "call":
                    // Any argument other than "offhook" is sent as the idle state.
                    page.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
                            argument.equals("offhook") ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE));
                    // A zero wait runs the broadcast's receivers on the main looper before the
                    // next step.
                    waitSeconds(0);
                    break;
                case "destroy":
                    module.onActivityDestroy();
                    break;
                case "probe":
                    System.out.println("isAudioCanUse: " + CheckAudioPermission.isAudioCanUse()
                            + ", isVoicePermission: " + CheckAudioPermission.isVoicePermission()
                            + ", isCameraCanUse: " + CheckAudioPermission.isCameraCanUse());
                    break;
                case "wait":
                    waitSeconds(Double.parseDouble(argument));
                    break;
                default:
                    // An unrecognised step is only reported, and the script carries on.
                    System.out.println("unknown step: " + step);
            }
        }
        // After the script, reports the last permission request, if one was made, with its code.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        if (request != null) {
            System.out.println("permissions requested: " + Arrays.toString(request.requestedPermissions) + " code " + request.requestCode);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
