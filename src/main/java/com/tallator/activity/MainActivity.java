/*
 * Live camera screen: ICameraOperation draws the stream into the SurfaceView, and the shared
 * FpvSocket from Applications is pointed at the same handler, which also receives the voltage
 * readings. Buttons take a photo, toggle recording, open playback or settings (stopping any
 * recording first), or show the search dialog. While recording, a Timer task posts
 * UPDATE_RECORDTIME every 500 ms. For each post, the handler advances an hh:mm:ss counter once per
 * change of the wall-clock second and blinks one of two recording indicators, chosen by whether
 * the controls are hidden. Capture starts in onResume and stops in onStop, along with any
 * recording.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallator.config.HandlerParams;
import com.tallator.config.Media;
import com.tallator.config.PathConfig;
import com.tallator.config.SwitchConfig;
import com.rc5809.fpv.R;
import com.zennora.icamera.FpvSocket;
import com.zennora.icamera.ICameraOperation;
import com.zennora.icamera.SearchDialog;
import com.zennora.icamera.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	private ImageView iv_Main_Background; // 回显图

	private ImageView iv_Main_TakePhoto; // 拍照
	private ImageView iv_Main_TakeVideo; // 录像
	private ImageView iv_Main_Playback; // 回放
	private ImageView iv_Main_Setting; // 设置
	private ImageView iv_main_search; // SearchFrame

	private ImageView iv_main_back_homeactivity;

	private FrameLayout frameLayout_btn;
	private RelativeLayout relativeLayout_photo;

	private ImageView iv_main_electricity;
	private ImageView iv_main_record_time;
	private ImageView iv_main_record_time_b;

	private TextView txt_Main_RecordTime;
	private TextView txt_Main_RecordTime_b;
	private TextView tv_main_electricity;

	private SurfaceView mSurfaceView;

	private ICameraOperation iCameraOperation;
	private FpvSocket mSocket;

	private Media mMedia;
	private PathConfig mPathConfig;
	private SwitchConfig mSwitchConfig;

	private SearchDialog searchDialog;

	/**
	 * Blink phase of the recording indicator; each UPDATE_RECORDTIME tick flips it, whichever
	 * indicator is blinking.
	 */
	private boolean isShow = false;
	private boolean isShow_b = false;
	private boolean isRecording = false;
	/**
	 * True while a tap on the video has hidden the controls; it selects which time label and
	 * indicator pair is shown (plain or _b).
	 */
	private boolean isClickScreen = false;
	/**
	 * Last wall-clock second seen by setTime, compared on each tick to detect that a new second
	 * has begun.
	 */
	private int second;
	/**
	 * Seconds counted since the current recording started; it is reset only in initTime.
	 */
	private int recTime;
	private Timer showTimer;
	private ShowTimerTask showTimerTask;

	private int screenWidth;
	private int screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 获取屏幕宽高像素
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		mMedia = new Media(this);
		mPathConfig = new PathConfig(this);
		mSwitchConfig = new SwitchConfig(this);
		mSurfaceView = (SurfaceView) findViewById(R.id.mSurfaceView);
		iCameraOperation = new ICameraOperation(this);
		// The same handler is given to the camera operation and, below, to the socket, so both
		// report to the one switch in handler.
		iCameraOperation.setParams(mSurfaceView, handler, mPathConfig);
		mSocket = ((Applications) getApplication()).getSocket();
		// Takes the socket's messages over from HomeAty while this screen is open.
		mSocket.setHandler(handler);
		widgetInit();
		initDialog();
		// Created once. Tick tasks are cancelled and replaced, but this timer object is reused for
		// every recording until onDestroy cancels it.
		showTimer = new Timer();
	}

	private void widgetInit() {
		mSurfaceView.setOnClickListener(clickListener);
		frameLayout_btn = (FrameLayout) findViewById(R.id.frameLayout_btn);
		relativeLayout_photo = (RelativeLayout) findViewById(R.id.relativeLayout_photo);
		iv_main_record_time = (ImageView) findViewById(R.id.iv_main_record_time);
		iv_main_record_time_b = (ImageView) findViewById(R.id.iv_main_record_time_b);

		iv_main_back_homeactivity = (ImageView) findViewById(R.id.iv_main_back_homeactivity);
		iv_main_back_homeactivity.setOnClickListener(clickListener);

		iv_Main_Background = (ImageView) findViewById(R.id.iv_main_background);

		iv_Main_TakePhoto = (ImageView) findViewById(R.id.iv_Main_TakePhoto);
		iv_Main_TakePhoto.setOnClickListener(clickListener);

		iv_Main_TakeVideo = (ImageView) findViewById(R.id.iv_Main_TakeVideo);
		iv_Main_TakeVideo.setOnClickListener(clickListener);

		iv_Main_Playback = (ImageView) findViewById(R.id.iv_Main_Playback);
		iv_Main_Playback.setOnClickListener(clickListener);

		iv_Main_Setting = (ImageView) findViewById(R.id.iv_Main_Setting);
		iv_Main_Setting.setOnClickListener(clickListener);

		iv_main_search = (ImageView) findViewById(R.id.iv_main_search);
		iv_main_search.setOnClickListener(clickListener);

		iv_main_electricity = (ImageView) findViewById(R.id.iv_main_electricity);

		txt_Main_RecordTime = (TextView) findViewById(R.id.txt_Record_Time);
		txt_Main_RecordTime_b = (TextView) findViewById(R.id.txt_Record_Time_b);

		tv_main_electricity = (TextView) findViewById(R.id.tv_main_electricity);

	}

	private void initDialog() {
		// The dialog receives the shared socket. When it is dismissed, for any reason, the static
		// FpvSocket.Send_Cmd_byte1 is set back to 0.
		searchDialog = new SearchDialog(this, R.style.PopDialog, mSocket);
		searchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				FpvSocket.Send_Cmd_byte1 = 0;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		iCameraOperation.startCapture();
	}

	/**
	 * Runs twice a second but counts a second only when the wall-clock seconds field changes.
	 * Example: recording starts at 12:00:05.3 with second = 5; the tick at 05.8 changes nothing;
	 * the tick at 06.3 sets recTime to 1 and shows 00:00:01. Later, recTime 3725 displays as
	 * 01:02:05.
	 */
	private void setTime() {
		Time t = new Time();
		t.setToNow();
		int s = t.second;
		if (second != s) {
			second = s;
			recTime++;
			int time_h = recTime / 3600;
			int time_m = (recTime % 3600) / 60;
			int time_s = recTime % 60;
			// Both labels get the same text, so either one is current when a screen tap swaps
			// them.
			txt_Main_RecordTime.setText(new StringBuilder().append(String.format("%02d", time_h)).append(":")
					.append(String.format("%02d", time_m)).append(":").append(String.format("%02d", time_s)).toString());
			txt_Main_RecordTime_b.setText(new StringBuilder().append(String.format("%02d", time_h)).append(":")
					.append(String.format("%02d", time_m)).append(":").append(String.format("%02d", time_s)).toString());
		}
	}

	// 初始化录像时间
	private void initTime() {
		recTime = 0;
		Time t = new Time();
		t.setToNow();
		second = t.second;
	}

	/**
	 * Only resets second; recTime keeps its last value until initTime runs on the next
	 * RECORD_START.
	 */
	private void clearTime() {
		second = 0;
	}

	private Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case HandlerParams.RECORD_START:
				// Counters are reset before the ticker starts, so the first displayed value is
				// 00:00:00 and the first counted second comes from the clock change.
				initTime();
				txt_Main_RecordTime.setVisibility(View.VISIBLE);
				iv_main_record_time.setVisibility(View.VISIBLE);
				iv_Main_TakeVideo.setImageResource(R.drawable.video_up_h);
				txt_Main_RecordTime.setText(new StringBuilder().append("00").append(":").append("00").append(":")
						.append("00").toString());
				txt_Main_RecordTime_b.setText(new StringBuilder().append("00").append(":").append("00").append(":")
						.append("00").toString());
				startShowTimer();
				break;
			case HandlerParams.RECORD_STOP:
				// Only the task is cancelled; showTimer stays alive for the next recording.
				if (showTimerTask != null)
					showTimerTask.cancel();
				clearTime();
				iv_Main_TakeVideo.setImageResource(R.drawable.main_takevideo_state);
				txt_Main_RecordTime.setVisibility(View.INVISIBLE);
				iv_main_record_time.setVisibility(View.INVISIBLE);
				txt_Main_RecordTime_b.setVisibility(View.INVISIBLE);
				iv_main_record_time_b.setVisibility(View.INVISIBLE);
				break;
			case HandlerParams.SDCARD_FULL:
				Toast.makeText(MainActivity.this, R.string.SD_card_full, Toast.LENGTH_LONG).show();
				break;
			case HandlerParams.HAS_GET_STREAM:
				iv_Main_Background.setVisibility(View.GONE);
				break;
			// The counter advances on every tick. The blink only happens while isRecording is
			// true, and only on the indicator matching isClickScreen; flipping isShow every 500 ms
			// gives one on/off cycle per second.
			case HandlerParams.UPDATE_RECORDTIME:
				setTime();
				if (isRecording) {
					if (!isClickScreen) {
						if (!isShow) {
							iv_main_record_time.setVisibility(View.INVISIBLE);
							isShow = true;
						} else {
							iv_main_record_time.setVisibility(View.VISIBLE);
							isShow = false;
						}
					}
				}
				if (isRecording) {

					if (isClickScreen) {
						if (!isShow) {
							iv_main_record_time_b.setVisibility(View.INVISIBLE);
							isShow = true;
						} else {
							iv_main_record_time_b.setVisibility(View.VISIBLE);
							isShow = false;
						}
					}
				}
				break;
			case FpvSocket.RECV_ELECTRICITY:
				// The socket's object is shown with its toString value plus a "V" suffix, so obj
				// must be non-null.
				String sElec = msg.obj.toString();
				tv_main_electricity.setText(new StringBuilder().append(sElec).append("V").toString());
				break;

			default:
				break;
			}
			return true;
		}
	});

	/**
	 * Hides the photo overlay; it is posted 500 ms after a shot, so the overlay flashes for half a
	 * second.
	 */
	private Runnable photoRun = new Runnable() {
		public void run() {
			relativeLayout_photo.setVisibility(View.INVISIBLE);
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mSurfaceView:
				// A tap on the video toggles between hidden and shown controls. While recording,
				// it also swaps which time label and indicator pair is visible, so the elapsed
				// time stays on screen either way.
				if (!isClickScreen) {
					isClickScreen = true;
					frameLayout_btn.setVisibility(View.INVISIBLE);
					iv_main_back_homeactivity.setVisibility(View.GONE);
					if (isRecording) {
						txt_Main_RecordTime.setVisibility(View.GONE);
						iv_main_record_time.setVisibility(View.GONE);
						txt_Main_RecordTime_b.setVisibility(View.VISIBLE);
						iv_main_record_time_b.setVisibility(View.VISIBLE);
					}
				} else {
					isClickScreen = false;
					frameLayout_btn.setVisibility(View.VISIBLE);
					iv_main_back_homeactivity.setVisibility(View.VISIBLE);
					if (isRecording) {
						txt_Main_RecordTime.setVisibility(View.VISIBLE);
						iv_main_record_time.setVisibility(View.VISIBLE);
						txt_Main_RecordTime_b.setVisibility(View.INVISIBLE);
						iv_main_record_time_b.setVisibility(View.INVISIBLE);
					}
				}

				break;
			case R.id.iv_main_back_homeactivity:
				startIntent(MainActivity.this, HomeAty.class);
				break;
			case R.id.iv_Main_TakePhoto:
				// Photos are refused while recording, with a short toast.
				if (!isRecording) {
					mMedia.playShutter();
					iCameraOperation.takePhoto();
					relativeLayout_photo.setVisibility(View.VISIBLE);
					handler.postDelayed(photoRun, 500);
				} else {
					Toast.makeText(MainActivity.this, "请关闭录像后再拍照！", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.iv_Main_TakeVideo:
				// isRecording flips right after the call, independent of RECORD_START and
				// RECORD_STOP.
				if (!isRecording) {
					iCameraOperation.startVideoRecord();
					isRecording = true;
				} else {
					iCameraOperation.stopVideoRecord();
					isRecording = false;
				}
				break;
			case R.id.iv_Main_Playback:
				// Recording is stopped here because startIntent finishes this screen before the
				// next one opens.
				if (isRecording) {
					iCameraOperation.stopVideoRecord();
					isRecording = false;
				}
				startIntent(MainActivity.this, PlaybackActivity.class);
				break;
			case R.id.iv_Main_Setting:
				if (isRecording) {
					iCameraOperation.stopVideoRecord();
					isRecording = false;
				}
				startIntent(MainActivity.this, SetActivity.class);
				break;
			case R.id.iv_main_search:
				searchDialog.show();
				break;
			}
		}

	};

	/**
	 * Posts one UPDATE_RECORDTIME message each time the timer fires.
	 */
	private class ShowTimerTask extends TimerTask {
		ShowTimerTask() {

		}

		public void run() {
			// Runs on the Timer thread; posting UPDATE_RECORDTIME moves the UI work to the main
			// thread.
			handler.sendEmptyMessage(HandlerParams.UPDATE_RECORDTIME);
		}
	}

	/**
	 * Called from RECORD_START. A cancelled TimerTask cannot be scheduled again, so a fresh
	 * ShowTimerTask is made for each recording.
	 */
	private void startShowTimer() {
		if (showTimer != null)
			if (showTimerTask != null)
				showTimerTask.cancel();
		// Any earlier task is cancelled first, so only one task posts UPDATE_RECORDTIME: first
		// after 500 ms, then every 500 ms.
		showTimerTask = new ShowTimerTask();
		showTimer.schedule(showTimerTask, 500, 500);
	}

	/**
	 * finish is called first; the new screen still starts because finish only marks this one to
	 * close.
	 */
	private void startIntent(Activity activity, Class<?> cls) {
		finish();
		Intent intent = new Intent(activity, cls);
		startActivity(intent);
	}

	/**
	 * Stores the value that Read_rf_ch_type returns.
	 */
	private void Write_rf_ch_type(int rf_ch_type) {
		// The file and the key are both named "rf_ch_type"; it is private, and commit writes
		// synchronously.
		SharedPreferences user = getSharedPreferences("rf_ch_type", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = user.edit();
		edit.putInt("rf_ch_type", rf_ch_type);
		edit.commit();
	}

	public int Read_rf_ch_type() {
		SharedPreferences settings = getSharedPreferences("rf_ch_type", Context.MODE_PRIVATE);
		// Returns 0 when no value has been stored yet.
		return settings.getInt("rf_ch_type", 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to HomeAty and finishes this screen, and the key is then still passed to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startIntent(MainActivity.this, HomeAty.class);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping the recording here keeps a capture from running on while the screen is hidden;
		// onResume restarts capture but not recording.
		if (isRecording) {
			iCameraOperation.stopVideoRecord();
			isRecording = false;
		}
		iCameraOperation.stopCapture();
	}

	// The timer's thread ends with the screen that created it.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		showTimer.cancel();
	}

}
