/*
 * Exposes microphone recording to JavaScript as a Weex module built on RecordManager. start checks
 * microphone permission, requests it if needed and continues from onRequestPermissionsResult.
 * recordManager then configures the shared manager from the JSON options, wires its listeners and
 * a phone-state receiver, and starts recording. pause, resume and stop drive the manager. Progress
 * goes back through startCallback with kept-alive calls, the finished file through stopCallback,
 * and elapsed seconds through timeCallback. stop and onActivityDestroy set recordManager to null,
 * so the next start reads fresh options.
 */
package com.quanovex.uni_recordaudio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RecordAudio extends WXModule {

    /**
     * Static so deleteCache can find a custom save folder. An empty string means the default cache
     * folder was chosen.
     */
    private static String saveDirStr;
    /**
     * Null until a start is configured, and again after stop or onActivityDestroy.
     * recordManager(JSONObject) treats null as the signal to apply options and register listeners.
     */
    private RecordManager recordManager;
    private JSCallback startCallback;
    /**
     * Kept so that a start delayed by the permission dialog can be completed with the same
     * options.
     */
    private JSONObject startData;
    private JSCallback stopCallback;
    private JSCallback timeCallback;
    private String format;
    IntentFilter intentFilter;
    private String TAG = "RecordAudio";

    /**
     * isstart gates the sound-size updates sent to startCallback. It is true after start or resume
     * and false after pause or stop.
     */
    private boolean isstart = false;
    private boolean ispause = false;
    private boolean isresume = false;
    private boolean isstop = false;

    private TimerTask task;
    /**
     * Incremented once per second by the timer task and reported as the duration when the file
     * arrives.
     */
    private int times = 0;//音频时长
    private Timer timer = new Timer();

    /**
     * 开始录音/录音状态
     */
    @JSMethod(uiThread = false)
    public void start(JSONObject data, JSCallback jscallback) {
        // The options and callback are stored before the early return. This lets
        // onRequestPermissionsResult start recording later with the same startData.
        boolean isPermission = checkAudioPermission();
        startData = data;
        startCallback = jscallback;
        if (!isPermission) return;
        recordManager(data);
    }

    private void recordManager(JSONObject data) {
        // Options are read only when no manager exists. A second start while one is active skips
        // all configuration and just resets the flags and calls start again.
        if (recordManager == null) {
            recordManager = RecordManager.getInstance();
            recordManager.init(WXEnvironment.getApplication(), false);
            // The comparison is case-insensitive. "MP3" selects MP3, while a missing or empty
            // value and any unknown value such as "ogg" fall through to WAV.
            format = data.getString("format");
            if (TextUtils.isEmpty(format)) {
                format = "wav";
            }
            if (format.toLowerCase().equals("mp3")) {
                recordManager.changeFormat(RecordConfig.RecordFormat.MP3);
            } else if (format.toLowerCase().equals("pcm")) {
                recordManager.changeFormat(RecordConfig.RecordFormat.PCM);
            } else if (format.toLowerCase().equals("aac")) {
                recordManager.changeFormat(RecordConfig.RecordFormat.AAC);
            } else {
                recordManager.changeFormat(RecordConfig.RecordFormat.WAV);
            }
            // A missing rate reads as 0. Any value not in the list below, for example 12345,
            // becomes 16000.
            int rate = data.getIntValue("rate");
            switch (rate) {
                case 8000:
                case 11025:
                case 12000:
                case 16000:
                case 22050:
                case 24000:
                case 32000:
                case 44100:
                case 48000:
                case 64000:
                case 88200:
                case 96000:
                    break;
                default:
                    rate = 16000;
                    break;
            }
            // 录音配置
            recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(rate));
            // These are static fields on RecordService, so they are shared with the service rather
            // than held by this manager.
            RecordService.isShowNotification = data.getBooleanValue("showNotification");
            RecordService.notificationName = data.getString("notificationName");
            RecordService.notificationText = data.getString("notificationText");
            // Only exactly 8 selects 8-bit PCM; 0 (missing) and every other value give 16-bit.
            int encode = data.getIntValue("encode");
            if (encode == 8) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_8BIT));
            } else {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_16BIT));
            }
            // Only 1 selects mono; anything else, including a missing value, records stereo.
            int channel = data.getIntValue("channel");
            if (channel == 1) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_MONO));
            } else {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_STEREO));
            }
            float reduceNoise = data.getFloatValue("reduceNoise");
            recordManager.changeRecordConfig(recordManager.getRecordConfig().setReduceNoise(reduceNoise));

            String path = data.getString("saveDir");
            if (!TextUtils.isEmpty(path)) {
                //创建文件夹
                File dirs = new File(path, "RecordAudio");
                // mkdir creates only the final RecordAudio level, so the given saveDir must
                // already exist.
                if (!dirs.exists())
                    dirs.mkdir();
                saveDirStr = dirs.getAbsolutePath();
                path = dirs.getAbsolutePath() + "/";
                recordManager.changeRecordDir(path);
            } else {
                // Cleared so that deleteCache falls back to the default cache folder built the
                // same way below.
                saveDirStr = "";
                String PATH = getDiskCachePath(mWXSDKInstance.getContext());
                File dirs = new File(PATH, "RecordAudio");
                if (!dirs.exists())
                    dirs.mkdir();
                PATH = dirs.getAbsolutePath() + "/";
                recordManager.changeRecordDir(PATH);
            }
            initRecordEvent();
            // Registered once per configuration, matching the unregisterReceiver calls in stop and
            // onActivityDestroy.
            intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            mWXSDKInstance.getContext().registerReceiver(telReceiver, intentFilter);
        }
        isstart = true;
        ispause = false;
        isresume = false;
        isstop = false;
        // The counter restarts at zero so the reported duration covers only this recording.
        times = 0;
        recordManager.start();//开始录音
    }

    /**
     * 设置音量大小
     */
    @JSMethod(uiThread = false)
    public void setStreamVolume(int value) {
        AudioManager streamVolume = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // value is an absolute volume index on the music stream; flags 0 shows no system volume
        // UI.
        streamVolume.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    private boolean isdelete = false;

    /**
     * 清除录音的文件
     */
    @JSMethod(uiThread = false)
    public void deleteCache() {
        // The flag keeps a second call from starting another thread while one is still deleting;
        // the thread clears it when done.
        if (isdelete) return;
        isdelete = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String closePath;
                if (!TextUtils.isEmpty(saveDirStr)) {
                    closePath = saveDirStr;
                } else {
                    closePath = getDiskCachePath(mWXSDKInstance.getContext()) + "/RecordAudio";
                }
                if (TextUtils.isEmpty(closePath)) return;
                File file = new File(closePath);
                // 首先判断是否是文件夹
                if (file.isDirectory()) {
                    // 获取文件夹下的所有文件
                    File[] files = file.listFiles();
                    // Only plain files directly inside the folder are deleted; subfolders and
                    // their contents are left alone.
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            files[i].delete();
                        }
                    }
                }
                isdelete = false;
            }
        }).start();
    }

    public static String getDiskCachePath(Context context) {
        // External cache is used when external storage is mounted or is built in; otherwise the
        // internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            return context.getExternalCacheDir().getPath();
        } else {
            return context.getCacheDir().getPath();
        }
    }

    /**
     * 暂停录音
     */
    @JSMethod(uiThread = false)
    public void pause() {
        // Acts only while RECORDING, so a repeated pause sends nothing. The callback reports code
        // 1.
        if (recordManager != null && recordManager.getState() == RecordHelper.RecordState.RECORDING) {
            isstart = false;
            ispause = true;
            isresume = false;
            isstop = false;
            recordManager.pause();
            if (startCallback != null) {
                JSONObject dic = new JSONObject();
                dic.put("code", 1);
                dic.put("msg", "暂停中");
                startCallback.invokeAndKeepAlive(dic);
            }
        }
    }

    /**
     * 继续录音
     */
    @JSMethod(uiThread = false)
    public void resume() {
        // Acts only from PAUSE and reports code 2 with soundSize 0 until the next sound-size
        // update arrives.
        if (recordManager != null && recordManager.getState() == RecordHelper.RecordState.PAUSE) {
            isstart = true;
            ispause = false;
            isresume = true;
            isstop = false;
            recordManager.resume();
            if (startCallback != null) {
                JSONObject dic = new JSONObject();
                dic.put("code", 2);
                dic.put("msg", "录音中");
                dic.put("soundSize", 0);
                startCallback.invokeAndKeepAlive(dic);
            }
        }
    }

    /**
     * 录音后台提示
     */
    @JSMethod(uiThread = false)
    public void updateNotificationText(String text) {
        if (recordManager != null) {
            recordManager.setNotificationText(text);
        }
    }

    /**
     * 停止录音
     */
    @JSMethod(uiThread = true)
    public void stop(JSCallback jsCallback) {
        // The callback is stored even when nothing is recording. The file is delivered later by
        // onResult, not by this method.
        stopCallback = jsCallback;
        if (recordManager != null && (recordManager.getState() == RecordHelper.RecordState.PAUSE || recordManager.getState() == RecordHelper.RecordState.RECORDING)) {
            isstart = false;
            ispause = false;
            isresume = false;
            isstop = true;
            recordManager.stop();//结束
            // Dropping the manager makes the next start reconfigure from its new options and
            // register the receiver again.
            recordManager = null;
            mWXSDKInstance.getContext().unregisterReceiver(telReceiver);
        }
    }


    @JSMethod(uiThread = false)
    public void updateTime(JSCallback jsCallback) {
        // The callback is kept alive and receives the tick count once per second while recording.
        timeCallback = jsCallback;
    }


    //计时器
    private void startTime() {
        task = new TimerTask() {
            @Override

            public void run() {
                if (timeCallback != null) timeCallback.invokeAndKeepAlive(times);

                times++;
            }
        };
        if (timer != null) {

            // The first tick comes after 1 s, then one every second. Each tick sends times before
            // incrementing it. After 3 s the callback has seen 0, 1 and 2, and times is 3.
            timer.schedule(task, 1000, 1000);  //1秒执行一次,单位是毫秒

        } else {

            timer = new Timer();

            timer.schedule(task, 1000, 1000);

        }
    }

    private void pauseTime() {
        if (task != null) {

            // cancel returns false only when the task was already cancelled or never scheduled. In
            // that case the whole timer is discarded, and startTime builds a new one.
            if (!task.cancel()) {


                task.cancel();
                timer.cancel();
                timer = null;
                task = null;

            }

        }
    }


    private void initRecordEvent() {
        // 设置录音回调
        recordManager.setRecordStateListener(new RecordStateListener() {

            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                JSONObject dic = new JSONObject();

                switch (state) {

                    case PAUSE:

                        dic.put("code", 1);

                        dic.put("msg", "暂停中");
                        pauseTime();
                        break;

                    case IDLE:

                        dic.put("code", -1);

                        dic.put("msg", "空闲中");
                        break;
                    case RECORDING:

                        dic.put("code", 2);

                        dic.put("msg", "录音中");

                        dic.put("soundSize", 50);
                        startTime();
                        break;

                    case STOP:

                        dic.put("code", 2);

                        dic.put("msg", "停止");

                        break;

                    case FINISH:

                        dic.put("code", 3);

                        dic.put("msg", "录音结束");
                        pauseTime();
                        break;


                }

            }


            @Override
            public void onError(String error) {
                if (startCallback != null) {
                    JSONObject dic = new JSONObject();
                    dic.put("code", -2);
                    dic.put("msg", "录音出错~");
                    dic.put("errorMsg", error);
                    startCallback.invokeAndKeepAlive(dic);
                }
            }
        });
        recordManager.setRecordSoundSizeListener(new RecordSoundSizeListener() {
            @Override
            public void onSoundSize(int soundSize, boolean isPermission, int value) {
                // Level updates (code 2) are sent only while isstart is true, so none arrive after
                // pause or stop.
                if (startCallback != null && isstart) {
                    JSONObject dic = new JSONObject();
                    dic.put("code", 2);
                    dic.put("msg", "录音中");
                    dic.put("soundSize", soundSize);
                    startCallback.invokeAndKeepAlive(dic);
                }
                // When the library reports no permission, code 101 is sent only if still recording
                // with a level above 1. pause() then runs either way and does nothing unless the
                // state is RECORDING.
                if (!isPermission && startCallback != null && recordManager != null) {
                    if (recordManager.getState() == RecordHelper.RecordState.RECORDING && soundSize > 1) {
                        JSONObject dic = new JSONObject();
                        dic.put("code", 101);
                        dic.put("msg", "检测到麦克风被其他应用占用,点恢复录音可以继续");
                        dic.put("soundSize", 0);
                        startCallback.invokeAndKeepAlive(dic);
                    }
                    pause();
                }
            }
        });
        recordManager.setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File result) {
                // invoke is a one-time call, unlike the kept-alive calls on startCallback.
                // duration is the seconds counted by the timer, not read from the file.
                if (stopCallback != null) {
                    JSONObject dic = new JSONObject();
                    dic.put("code", 0);
                    dic.put("msg", "录音结束");
                    dic.put("filePath", result.getAbsolutePath());
                    dic.put("fileSize", result.length());
                    dic.put("duration", times);
                    stopCallback.invoke(dic);

                    times = 0;
                }

            }
        });
        recordManager.setRecordFftDataListener(new RecordFftDataListener() {
            @Override
            public void onFftData(byte[] data) {
            }
        });
    }

    /**
     * Reads the file's duration metadata in milliseconds. A null path, missing metadata or an
     * unparsable value all yield 0.
     */
    private static long getDuration(String file_url) throws IOException {
        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {

            if (file_url != null) {
                mmr.setDataSource(file_url);
            }
            String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(s);
        } catch (Exception ex) {
        } finally {

            mmr.release();

        }
        return duration;
    }

    private boolean checkAudioPermission() {
        boolean isPermission = true;
        // From API 23 the runtime permission state decides. Below that, the microphone is probed
        // directly because there is no runtime permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> mPermissionList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            // The list only decides whether a request is made; the permissions actually requested
            // are the fixed arrays below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.FOREGROUND_SERVICE_MICROPHONE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (mPermissionList.size() != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // The request is asynchronous, so false is returned now.
                    // onRequestPermissionsResult matches request code 1006 and continues the
                    // start.
                    ActivityCompat.requestPermissions(((Activity) mWXSDKInstance.getContext()), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE}, 1006);
                } else {
                    ActivityCompat.requestPermissions(((Activity) mWXSDKInstance.getContext()), new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
                }
                //第一个参数是当前activity，第二参数是权限的数组，第三个是请求码便于在onRequestPermissionsResult方法根据不同的请求码进行不同的操作
                isPermission = false;
            }
        } else {
            //调用自定义的判断mic权限是否开启的代码，这里的mic 其实就是查看录音权限是否开启
            isPermission = CheckAudioPermission.isVoicePermission();
            if (!isPermission) {
                //若没有权限则提示用户
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用", Toast.LENGTH_SHORT).show();
            }
        }
        return isPermission;
    }

    /**
     * 接收请求权限的结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1006 && grantResults.length >= 1) {
            //统计被用户拒绝的权限个数
            int i = 0;
            // Counts denied entries. Any single denial shows the toast instead of starting.
            for (int j = 0; j < grantResults.length; j++) {
                if (grantResults[j] != PackageManager.PERMISSION_GRANTED) {
                    i += 1;
                }
            }
            if (i == 0) {
                //申请的权限用户全部同意了，开始录音
                recordManager(startData);
            } else {//提示用户申请的权限被拒绝
                Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限麦克风权限-才可以正常使用", Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onActivityDestroy() {
        // Same teardown as stop(). A stopCallback stored earlier may still receive the file.
        // The second counter's timer thread ends as well.
        if (timer != null) timer.cancel();
        if (recordManager != null) {
            isstart = false;
            ispause = false;
            isresume = false;
            isstop = true;
            recordManager.stop();//结束
            recordManager = null;
            mWXSDKInstance.getContext().unregisterReceiver(telReceiver);
        }
    }

    /**
     * 接听电话时暂停录音，挂机后继续录音
     */
    private BroadcastReceiver telReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;
            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Ringing is ignored. Answering pauses an active recording, and hanging up resumes
                // any paused recording, including one paused by the user.
                if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {//来电
                } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {//摘机/唤醒/接电话
                    if (recordManager.getState() == RecordHelper.RecordState.RECORDING) pause();
                } else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {//挂机
                    if (recordManager.getState() == RecordHelper.RecordState.PAUSE) resume();
                }
            }
        }
    };

}
