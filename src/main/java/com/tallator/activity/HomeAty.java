/*
 * Home screen that shows the current Wi‑Fi network name and sizes its four controls in proportion
 * to the screen, then sends taps to the play screen, the help screen, a web page or the system
 * Wi‑Fi settings. It takes the shared socket from Applications and points the socket's handler at
 * its own, so RECV_WiFI_NAME and RECV_NO_WIFI_FPV messages repaint the Wi‑Fi status views. Leaving
 * takes two Back presses within two seconds; the second one stops the socket and kills the
 * process.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rc5809.fpv.R;
import com.zennora.icamera.FpvSocket;

public class HomeAty extends Activity {
	public static final String Tag = "HomeAty";
	private ImageView iv_home_help = null;
	private ImageView iv_home_play = null;
	private ImageView iv_home_review;
	private ImageView iv_wifi_pic;
	private TextView tv_wifi_name;
	private TextView tv_wifi_hint;
	private RelativeLayout relative_home;
	private LinearLayout linear_home;
	private FpvSocket mSocket;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Time of the last Back press that showed the toast. It starts at 0, so the first press always
	 * shows the toast.
	 */
	private long mKeyTime;
	private boolean isWifiConnect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 获取屏幕宽高像素
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// This must run after screenWidth and screenHeight are set, because the layout math in
		// widget_init reads them; called earlier, every size and margin would be 0.
		widget_init();

		mSocket = ((Applications) getApplication()).getSocket();
		// The socket reports to a single handler, and MainActivity also calls setHandler, so
		// socket messages go to whichever screen set it last.
		mSocket.setHandler(handler);
	}

	private void widget_init() {

		iv_home_play = (ImageView) findViewById(R.id.iv_home_play);
		iv_home_help = (ImageView) findViewById(R.id.iv_home_help);
		iv_home_review = (ImageView) findViewById(R.id.iv_home_review);
		relative_home = (RelativeLayout) findViewById(R.id.relative_home);

		tv_wifi_name = (TextView) findViewById(R.id.tv_wifi_name);

		iv_wifi_pic = (ImageView) findViewById(R.id.iv_wifi_pic);

		tv_wifi_hint = (TextView) findViewById(R.id.tv_wifi_hint);

		tv_wifi_name.setText(getConnectWifiSsid());

		iv_home_play.setOnClickListener(new ClickListener());
		iv_home_help.setOnClickListener(new ClickListener());
		iv_home_review.setOnClickListener(new ClickListener());
		iv_wifi_pic.setOnClickListener(new ClickListener());

		// 按键位置，大小适配
		RelativeLayout.LayoutParams lp_help = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Sizes scale from a 960x540 layout, and width and height both use screenHeight so the
		// button stays square; on a 1920x1080 screen the help button is 1080*190/540 = 380 px
		// square at left margin 1920*688/960 = 1376 px, with integer division truncating.
		lp_help.width = screenHeight * 190 / 540;
		lp_help.height = screenHeight * 190 / 540;
		lp_help.topMargin = screenHeight * 75 / 540;
		lp_help.leftMargin = screenWidth * 688 / 960;
		iv_home_help.setLayoutParams(lp_help);

		RelativeLayout.LayoutParams lp_play = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_play.width = screenHeight * 150 / 540;
		lp_play.height = screenHeight * 150 / 540;
		lp_play.topMargin = screenHeight * 373 / 540;
		lp_play.leftMargin = screenWidth * 707 / 960;
		iv_home_play.setLayoutParams(lp_play);

		RelativeLayout.LayoutParams lp_review = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_review.width = screenHeight * 150 / 540;
		lp_review.height = screenHeight * 150 / 540;
		lp_review.topMargin = screenHeight * 373 / 540;
		lp_review.leftMargin = screenWidth * 132 / 960;
		iv_home_review.setLayoutParams(lp_review);

		RelativeLayout.LayoutParams lp_relative = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Unlike the buttons, this box keeps a 261:150 shape, again scaled only by screenHeight.
		lp_relative.width = screenHeight * 261 / 540;
		lp_relative.height = screenHeight * 150 / 540;
		lp_relative.topMargin = screenHeight * 96 / 540;
		lp_relative.leftMargin = screenWidth * 72 / 960;
		relative_home.setLayoutParams(lp_relative);

		// A null SSID replaces the name set above with a prompt to turn Wi‑Fi on.
		if (getConnectWifiSsid() == null) {
			tv_wifi_name.setText("请先打开WIFI");
		}
	}

	private class ClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			// Play and help go through startIntent, which finishes this screen; the web page and
			// Wi‑Fi settings go through StartIntent, which leaves it open underneath.
			case R.id.iv_home_play:
				startIntent(HomeAty.this, MainActivity.class);
				break;
			case R.id.iv_home_help:
				startIntent(HomeAty.this, HelpActivity.class);
				break;
			case R.id.iv_home_review:
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.camera-vendor.example/"));
				StartIntent(intent);
				break;
			case R.id.iv_wifi_pic:
				Intent net_intent = new Intent(
						android.provider.Settings.ACTION_WIFI_SETTINGS);
				StartIntent(net_intent);
				break;
			}
		}
	}

	/**
	 * Starts the activity from a new thread after a 10 ms sleep; an interrupted sleep is only
	 * logged and the activity still starts.
	 */
	private void StartIntent(final Intent intent) {
		new Thread() {
			public void run() {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		}.start();
	}

	/**
	 * Created with the activity on the main thread, so socket messages handled here may update
	 * views. RECV_WiFI_NAME shows the connected state in blue, RECV_NO_WIFI_FPV shows the device
	 * hint in red, and other codes are ignored.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case FpvSocket.RECV_WiFI_NAME:
				iv_wifi_pic.setImageResource(R.drawable.wifi_state_h);
				tv_wifi_hint.setText("Connect Ok！");
				tv_wifi_hint.setTextColor(0xff04aeda);
				tv_wifi_name.setText(getConnectWifiSsid());
				tv_wifi_name.setTextColor(0xff04aeda);
				break;
			case FpvSocket.RECV_NO_WIFI_FPV:
				iv_wifi_pic.setImageResource(R.drawable.wifi_state);
				tv_wifi_hint.setText(R.string.str_home_wifi_device);
				tv_wifi_hint.setTextColor(Color.RED);
				if (getConnectWifiSsid() == null) {
					tv_wifi_name.setText("请先打开WIFI");
				} else {
					tv_wifi_name.setText(getConnectWifiSsid());
				}
				tv_wifi_name.setTextColor(Color.RED);
				break;
			default:
				break;
			}
			return true;
		}
	});

	/**
	 * Returns the SSID exactly as WifiInfo reports it; callers treat null as Wi‑Fi being off.
	 */
	private String getConnectWifiSsid() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSSID();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * finish only marks this screen to close, so startActivity on the next line still launches
	 * from it.
	 */
	private void startIntent(Activity activity, Class<?> cls) {
		finish();
		Intent intent = new Intent(activity, cls);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500 (1500 ≤
		// 2000) exits; a press at 12500 instead (2500 > 2000) shows the toast again and restarts
		// the window.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			if ((currentTime - mKeyTime) > 2000) {
				mKeyTime = System.currentTimeMillis();
				showToast(HomeAty.this.getString(R.string.txt_select_onemorepress));
			} else {
				mSocket.stopSocket();
				finish();
				// Killing the process also resets the static flags in Applications, so they start
				// at their defaults on the next launch.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		// Back always returns true, so the default Back handling never runs here; other keys
		// return whatever the superclass returns.
		return flag;
	}

	private void showToast(String string) {
		Toast.makeText(HomeAty.this, string, Toast.LENGTH_LONG).show();
	}

}
