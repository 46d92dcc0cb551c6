/*
 * Bridges the UI to a native camera library through flags and threads. The public calls takePhoto,
 * startVideoRecord and stopCapture only set volatile flags, and the capture thread acts on them at
 * the next decodable frame, so requests take effect one frame later. Recording hands frames to a
 * separate recorder thread through recordData and has_new_frame, while starting and stopping a
 * recording are serialized on the object lock. A separate command thread exchanges data over the
 * native command channel until stopCmdSocket. startCapture and startCmdThread each start a thread
 * only when none of theirs is alive.
 */
package com.zennora.icamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.tallator.config.HandlerParams;
import com.tallator.config.PathConfig;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Wraps the native icamera library. One capture thread decodes JPEG frames for display and feeds
 * the same bytes to photo and video saving. It signals the Handler with HAS_GET_STREAM on the
 * first shown frame, SDCARD_FULL when space is short, RECORD_START when recording starts and
 * RECORD_STOP when it ends.
 */
public class ICameraOperation {
    
    private static final String TAG = "ICameraOperation";
    
    /**
     * CMD_UART_SENDDATA is passed by the command thread as the last argument of
     * iCameraInsertCmdData.
     */
    public static final byte CMD_UART_RECVDATA = 0x08;
    public static final byte CMD_UART_SENDDATA = 0x05;
    
    private Thread captureThread;
    private Thread cmdThread;
    
    public ICameraOperation(Context context){
        this.context = context;
    }
    
    /**
     * Must be called before startCapture, takePhoto or startVideoRecord, which use the view,
     * handler and path config without null checks.
     */
    public void setParams(SurfaceView mSurfaceView,Handler handler,PathConfig mPathConfig){
        this.mSurfaceView = mSurfaceView;
        this.handler = handler;
        this.mPathConfig = mPathConfig;
    }
    
    public void startCapture(){
        
        // Calling again while the thread runs does nothing; isStop is cleared before the new
        // thread starts so its loop runs.
        if(null == captureThread || !captureThread.isAlive()){
            isStop = false;
            captureThread = new Thread(new Runnable() {
                
                public void run() {
                    // Server start, frame polling and server stop all run on this one thread, in
                    // that order.
                    iCameraServerStart();
                    while (!isStop) {
                        
                        byte data[] = iCameraGetFrame();
                        // An empty poll waits 5 ms before retrying; a frame that fails to decode
                        // is dropped with no wait.
                        if (null != data && data.length > 0) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            if (null != bmp) {
                                
                                // This class never sets is_first_enter back to true, so
                                // HAS_GET_STREAM is sent once per object.
                                if (is_first_enter) {
                                    handler.sendEmptyMessage(HandlerParams.HAS_GET_STREAM);
                                    is_first_enter = false;
                                }
                                mSurfaceView.SetBitmap(bmp);
                                
                                if (need_take_photo) {
                                    // The raw JPEG bytes are written, not the decoded bitmap, and
                                    // the flag is cleared only after the save, so one request
                                    // saves one frame.
                                    mPathConfig.savePhoto(parentName + "/" + "PHOTOS", photoName, data);
                                    need_take_photo = false;
                                }
                                
                                // A stop cannot fall between the check and the start.
                                synchronized (ICameraOperation.this) {
                                    if (need_take_video) {
                                    
                                        // The first frame after a start request opens the recorder
                                        // and also becomes its first inserted frame.
                                        if (!isRecording) {
                                            isRecording = true;
                                            startRecordThread(data, data.length);
                                        }
                                    
                                        setRecordData(data, data.length);
                                    }
                                }

                            }
                        } else {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    isStop = true;
                    iCameraServerStop();
                }
            });
            captureThread.start();
        }
    }
    
    
    public void takePhoto() {
        // Photos need more than 100 units from getSdcardAvilibleSize and video needs more than
        // 300. Otherwise SDCARD_FULL is sent instead.
        if (mPathConfig.getSdcardAvilibleSize() > 100) {
            // SimpleDateFormat formats the full millisecond value of the java.sql.Date, so the
            // name is 14 digits of date and time plus ".jpg"; two photos in the same second get
            // the same name.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());// 设置日期格式
            long curTime = System.currentTimeMillis();
            Date curDate = new Date(curTime);
            String str = df.format(curDate);
            photoName = str + ".jpg";    
            // The name is written before this volatile flag, so the capture thread reads the new
            // name once it sees the flag.
            need_take_photo = true;
        }else{
            handler.sendEmptyMessage(HandlerParams.SDCARD_FULL);
        }
    }

    /**
     * Recording actually begins on the capture thread at the next decodable frame, which is also
     * when RECORD_START is sent.
     */
    public void startVideoRecord() {
        if(mPathConfig.getSdcardAvilibleSize() > 300){
            need_take_video = true;
        }else{
            handler.sendEmptyMessage(HandlerParams.SDCARD_FULL);
        }
    }

    /**
     * Being synchronized, it waits while the capture thread is inside its recording block,
     * including a full startRecordThread call.
     */
    public synchronized void stopVideoRecord() {
        // Clearing isRecording ends the recorder thread's loop, which then sends RECORD_STOP.
        isRecording = false;
        need_take_video = false;
        iCameraRecStop();// 停止录像
    }
    
    private void setRecordData(byte[] data, int len) {
        if (data.length > 0) {
            // recordData is written before has_new_frame, so a recorder that sees the flag reads
            // this frame.
            recordData = data;
            has_new_frame = true;
        }
    }
    
    /**
     * Runs on the capture thread while it holds the object lock. One timestamp names the folder
     * FPV/VIDEOS/<timestamp> under the root path, its <timestamp>.jpg thumbnail and its
     * <timestamp>.avi clip, so each recording gets its own folder.
     */
    private void startRecordThread(byte[] data, int len) {

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());// 设置日期格式
        long curTime = System.currentTimeMillis();
        Date curDate = new Date(curTime);
        String str = df.format(curDate);
        photoName = str + ".jpg";
        videoName = str + ".avi";
        mPathConfig.savePhoto(parentName + "/" + "VIDEOS" + "/" + str, photoName, data);
        String video_path = mPathConfig.getRootPath() + "/" + parentName + "/" + "VIDEOS" + "/" + str + "/" + videoName;
        Log.e(TAG, video_path);
        
        handler.sendEmptyMessage(HandlerParams.RECORD_START);
        
        // The recorder is configured for 640 by 480 at 15 frames per second before it is started
        // with the path.
        iCameraRecSetParams(640, 480, 15);
        iCameraRecStart(video_path);
        
        new Thread(new Runnable() {
            
            public void run() {
                // Polls every 20 ms and inserts only the newest frame; frames arriving between
                // polls replace one another in recordData, and a frame is not inserted twice.
                while(isRecording){
                    if(has_new_frame){
                        iCameraRecInsertData(recordData, recordData.length);
                        has_new_frame = false;
                    }
                    
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Sent once the loop sees isRecording cleared by stopVideoRecord or stopCapture.
                handler.sendEmptyMessage(HandlerParams.RECORD_STOP);
            }
        }).start();
    }
    
    /**
     * Native entry points; the capture path uses iCameraServerStart, iCameraGetFrame and
     * iCameraServerStop, and recording uses iCameraRecSetParams, iCameraRecStart,
     * iCameraRecInsertData and iCameraRecStop in that order.
     */
    public native void iCameraServerStart();
    
    public native byte[] iCameraGetFrame();
    
    public native void iCameraServerStop();
    
    public native void iCameraOpenFile(String path);
    
    public native void iCameraWriteData(byte[] data);
    
    public native byte[] getResolution();
    
    public native int iCameraCloseSocket();
    
    public native void iCameraCloseFile();
    
    public native byte[] iCameraGetOneSecond(double current_play_time);
    
    public native byte[] iCameraGetOneFrame(int current_media_frame_index);
    
    public native void iCameraRecSetParams(int width, int height, int fps);

    public native void iCameraRecStart(String path);
    
    public native void iCameraRecInsertData(byte[]buffer, int size);
    
    public native void iCameraRecStop();
    
    public native int sendChangeName(String newSsid);

    public native int sendChangePassword(String newPassword);

    public native int sendClearPassword();

    public native int sendChangeResolution(int width, int height, int timeOutMs);

    public native int sendReboot();
    
    public native void iCameraOpenVoice();
    
    public native void iCameraCloseVoice();
    
    public native double iCameraGetTotalTime();
    
    public native int iCameraGetTotalFrame();
    
    public native byte[] iCameraGetVoice(double time);
    
    public native int iCameraInitSocket();
    
    public native void iCameraInsertCmdData(byte[] cmd, int size, int length, byte index);
    
    public native byte[] iCameraGetCmdData();
    
    static {
        // Both libraries load when the class is initialized, openal first; if either is missing,
        // loading fails with UnsatisfiedLinkError and no native method can be called.
        System.loadLibrary("openal");
        System.loadLibrary("icamera");
    }
    
    private SurfaceView mSurfaceView;
    private Handler handler;
    /**
     * Flags shared between threads are volatile so each thread sees the others' writes;
     * is_first_enter is touched only by capture threads.
     */
    private volatile boolean isStop = false;
    private volatile boolean isStopCmd = false;
    private PathConfig mPathConfig = null;
    private volatile boolean need_take_photo = false;
    private volatile String photoName;
    private volatile boolean need_take_video = false;
    private volatile boolean isRecording = false;
    private Context context;
    /**
     * Top-level folder for saved photos and videos, relative to the path config.
     */
    private final String parentName = "FPV";
    private String videoName;
    private volatile boolean has_new_frame = false;
    private volatile byte[] recordData = null;
    private boolean is_first_enter = true;
    
    
    /**
     * This ends a recording and sets flags. The capture thread stops the server after its current
     * iteration.
     */
    public synchronized void stopCapture() {
        need_take_photo = false;
        need_take_video = false;
        // The object lock is reentrant, so calling the synchronized stopVideoRecord from here does
        // not block.
        if (isRecording)
            stopVideoRecord();
        isRecording = false;
        isStop = true;
    }
    
    public void startCmdThread(){
        if(null == cmdThread || !cmdThread.isAlive()){
            isStopCmd = false;
            cmdThread = new Thread(new Runnable() {
                
                public void run() {
                    // Each pass sends a fixed seven-byte payload, waits 500 ms, then reads any
                    // reply and logs it as text; with no reply it waits a further 30 ms.
                    while (!isStopCmd) {
                        byte[] data ={'a','b','c','d','e','f','g'};
                        iCameraInsertCmdData(data, data.length, 1, CMD_UART_SENDDATA);// 发送数据给串口
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        byte cmddata[] = iCameraGetCmdData();
                        if (null != cmddata && cmddata.length > 0) {
                            Log.e(TAG, "data len:" + cmddata.length + " data:" + new String(cmddata));
                        } else {
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        
                    }
                }
            });
            cmdThread.start();
        }
    }
    
    public void stopCmdSocket() {
        // The loop ends only when it next checks this flag, while the native socket is closed
        // right away, not after the thread ends.
        isStopCmd = true;
        iCameraCloseSocket();
    }
    
}
