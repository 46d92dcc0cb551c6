/*
 * This is a settings screen that sends camera Wi-Fi and video commands through a CmdSocket and
 * keeps two local switch choices. onCreate reads the screen size and builds the path store, the
 * switch store and the socket. widgetInit then finds the views, wires one shared click listener
 * and one switch listener class, restores the switch states and places most controls at fractions
 * of the screen. Button taps check the typed input before calling sendCMD. The handler given to
 * CmdSocket takes HandlerParams codes and either shows a dialog or fills the resolution spinner,
 * reselecting the position saved in shared preferences.
 */
package com.tallator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tallator.config.HandlerParams;
import com.tallator.config.PathConfig;
import com.tallator.config.PathConfig.SdcardSelector;
import com.tallator.config.SwitchButton;
import com.tallator.config.SwitchConfig;
import com.rc5809.fpv.R;
import com.zennora.icamera.CmdSocket;

import java.util.ArrayList;

public class SetActivity extends Activity {

	private static final String TAG = "SettingActivity";
	
	private ImageView iv_Return;
	private TextView txt_Change_Name;
	private Button btn_Change_Name;
	private Button btn_Reboot;
	private TextView txt_Change_Password;
	private Button btn_Change_Password;
	private Button btn_Clear_Password;
	private EditText edt_Change_Name;
	private EditText edt_Change_Password;
	private Spinner spin_Resolution;
	private Button btn_Change_Resolution;
	private TextView txt_SdcardChoose;
	private TextView txt_TurnDirention;
	private SwitchButton switchBtn_SdcardChoose;
	private SwitchButton switchBtn_TurnDirection;
	
	/**
	 * Both stores are created in onCreate before widgetInit, which reads the saved switch states
	 * from mSwitchConfig.
	 */
	private SwitchConfig mSwitchConfig;
	private PathConfig mPathConfig;
	
	private CmdSocket mSocket;
	/**
	 * A new adapter replaces this one on every UPDATE_RESOLUTION message, so the spinner always
	 * shows the latest list received.
	 */
	private ArrayAdapter<String> mAdapter;
	
	/**
	 * These are pixel sizes read once in onCreate and used only by widgetInit to compute margins
	 * and widths.
	 */
	private int screenWidth;
	private int screenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		mPathConfig = new PathConfig(this);
		mSwitchConfig = new SwitchConfig(this);
		// The handler field is initialised when the instance is built, before onCreate runs, so it
		// is already non-null when passed here.
		mSocket = new CmdSocket(this, handler);
		// This must follow setContentView and the creation of mSocket and mSwitchConfig, because
		// it looks up views, reads the default Wi-Fi name and restores stored switch states.
		widgetInit();
	}
	
	private void widgetInit(){
		
		Log.d(TAG, "widget init now...");
		
		iv_Return = (ImageView) findViewById(R.id.iv_Return);
		iv_Return.setOnClickListener(clickListener);
		
		txt_Change_Name = (TextView) findViewById(R.id.txt_change_name);
		txt_Change_Password = (TextView) findViewById(R.id.txt_change_password);
		
		btn_Change_Name = (Button) findViewById(R.id.btn_Change_Name);
		btn_Change_Name.setOnClickListener(clickListener);
		btn_Change_Password = (Button) findViewById(R.id.btn_Change_Password);
		btn_Change_Password.setOnClickListener(clickListener);
		btn_Reboot = (Button) findViewById(R.id.btn_Reboot);
		btn_Reboot.setOnClickListener(clickListener);
		btn_Clear_Password = (Button) findViewById(R.id.btn_Clear_Password);
		btn_Clear_Password.setOnClickListener(clickListener);
		
		edt_Change_Name = (EditText) findViewById(R.id.edt_Change_Name);
		// The name field starts with the socket's default Wi-Fi name, so tapping the name button
		// unchanged sends that same name.
		edt_Change_Name.setText(mSocket.getDefaultWifiName());
		
		edt_Change_Password = (EditText) findViewById(R.id.edt_Change_Password);
		spin_Resolution = (Spinner) findViewById(R.id.spin_resolution);
		
		btn_Change_Resolution = (Button) findViewById(R.id.btn_Change_Resolution);
		btn_Change_Resolution.setOnClickListener(clickListener);
		
		txt_SdcardChoose = (TextView) findViewById(R.id.txt_SdcardChoose);
		txt_TurnDirention = (TextView) findViewById(R.id.txt_TurnDirention);

		switchBtn_SdcardChoose = (SwitchButton) findViewById(R.id.switchBtn_SdcardChoose);
		switchBtn_SdcardChoose.setOnChangeListener(new ChangeListener());

		switchBtn_TurnDirection = (SwitchButton) findViewById(R.id.switchBtn_TurnDirection);
		switchBtn_TurnDirection.setOnChangeListener(new ChangeListener());

		// The saved states are applied after the listeners are attached.
		switchBtn_SdcardChoose.setSwitchState(mSwitchConfig.readSdcardChoose());
		switchBtn_TurnDirection.setSwitchState(mSwitchConfig.readTurnLeftRight());
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		// Integer maths multiplies before dividing. For a 1280×720 screen, the field is 1280*2/5 =
		// 512 wide and its left margin is 2560/7 = 365.
		lp.width = screenWidth*2/5;
		lp.height = LayoutParams.WRAP_CONTENT;
		// Rows start at 2/7 (name), 3/7 (password), 4/7 (clear), 5/7 (sdcard and reboot) and 6/7
		// (resolution) of the screen height.
		lp.topMargin = screenHeight*2/7;
		lp.leftMargin = screenWidth*2/7;
		edt_Change_Name.setLayoutParams(lp);
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp1.width = LayoutParams.WRAP_CONTENT;
		lp1.height = LayoutParams.WRAP_CONTENT;
		// Labels sit screenHeight/50 lower than their row (14 pixels at a height of 720) and start
		// at 1/7 of the width, to the left of the edit fields at 2/7.
		lp1.topMargin = screenHeight*2/7 + screenHeight/50;
		lp1.leftMargin = screenWidth*1/7;
		txt_Change_Name.setLayoutParams(lp1);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp2.width = screenWidth*2/5;
		lp2.height = LayoutParams.WRAP_CONTENT;
		lp2.topMargin = screenHeight*3/7;
		lp2.leftMargin = screenWidth*2/7;
		edt_Change_Password.setLayoutParams(lp2);
		
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp3.width = LayoutParams.WRAP_CONTENT;
		lp3.height = LayoutParams.WRAP_CONTENT;
		lp3.topMargin = screenHeight*3/7 + screenHeight/50;
		lp3.leftMargin = screenWidth*1/7;
		txt_Change_Password.setLayoutParams(lp3);
		
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp4.width = LayoutParams.WRAP_CONTENT;
		lp4.height = LayoutParams.WRAP_CONTENT;
		lp4.topMargin = screenHeight*6/7;
		lp4.leftMargin = screenWidth*1/5;
		spin_Resolution.setLayoutParams(lp4);
		
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp5.width = LayoutParams.WRAP_CONTENT;
		lp5.height = LayoutParams.WRAP_CONTENT;
		lp5.topMargin = screenHeight*5/7 + screenHeight/50;
		lp5.leftMargin = screenWidth*1/7;
		txt_SdcardChoose.setLayoutParams(lp5);
		
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp6.width = LayoutParams.WRAP_CONTENT;
		lp6.height = LayoutParams.WRAP_CONTENT;
		lp6.topMargin = screenHeight*2/7;
		// The action buttons share a column starting at 7/10 of the width, on the same rows as
		// their fields.
		lp6.leftMargin = screenWidth*7/10;
		btn_Change_Name.setLayoutParams(lp6);
		
		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp7.width = LayoutParams.WRAP_CONTENT;
		lp7.height = LayoutParams.WRAP_CONTENT;
		lp7.topMargin = screenHeight*5/7;
		lp7.leftMargin = screenWidth*7/10;
		btn_Reboot.setLayoutParams(lp7);
		
		RelativeLayout.LayoutParams lp8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp8.width = LayoutParams.WRAP_CONTENT;
		lp8.height = LayoutParams.WRAP_CONTENT;
		lp8.topMargin = screenHeight*3/7;
		lp8.leftMargin = screenWidth*7/10;
		btn_Change_Password.setLayoutParams(lp8);
		
		RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp9.width = LayoutParams.WRAP_CONTENT;
		lp9.height = LayoutParams.WRAP_CONTENT;
		lp9.topMargin = screenHeight*4/7;
		lp9.leftMargin = screenWidth*7/10;
		btn_Clear_Password.setLayoutParams(lp9);
		
		RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp10.width = LayoutParams.WRAP_CONTENT;
		lp10.height = LayoutParams.WRAP_CONTENT;
		lp10.topMargin = screenHeight*6/7;
		lp10.leftMargin = screenWidth*7/10;
		btn_Change_Resolution.setLayoutParams(lp10);
		
		RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lp11.width = LayoutParams.WRAP_CONTENT;
		lp11.height = LayoutParams.WRAP_CONTENT;
		lp11.topMargin = screenHeight*5/7;
		lp11.leftMargin = screenWidth*2/7;
		switchBtn_SdcardChoose.setLayoutParams(lp11);
	}
	
	/**
	 * Handler(Callback) binds to the looper of the thread that builds the activity, which is the
	 * main thread, so these cases may touch views. Returning true means the message is fully
	 * handled here.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			switch (msg.what) {
			
			// setting succeeded
			case HandlerParams.SET_OK:
				WIFI_Dialog(getString(R.string.str_set_setok));
				break;
			// setting failed
			case HandlerParams.SET_FAIL:
				WIFI_Dialog(getString(R.string.str_set_setfail));
				break;
			// resolution list received
			case HandlerParams.UPDATE_RESOLUTION:
				// For UPDATE_RESOLUTION, msg.obj must be an ArrayList<String>; the cast is unchecked,
				// so any other type fails when the adapter reads it.
				ArrayList<String> strList = (ArrayList<String>) msg.obj;
				mAdapter = new ArrayAdapter<String>(SetActivity.this,
				android.R.layout.simple_spinner_item, strList);
				mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spin_Resolution.setAdapter(mAdapter);
				// If no position was saved before, this is 0, the first size in the list.
				int index = getDefaultResolution();
				spin_Resolution.setSelection(index);
				break;
			default:
				break;
			}
			return true;
		}
	});
	
	/**
	 * One class serves both switches and tells them apart by view id. Each change is written to
	 * SwitchConfig at once.
	 */
	private class ChangeListener implements SwitchButton.OnChangeListener{

		@Override
		public void onChange(SwitchButton switchButton, boolean state) {
			switch(switchButton.getId()){
			case R.id.switchBtn_SdcardChoose:
				if(state){
					// The static selector is switched to EXTERNAL before getRootPath is asked, so
					// the check runs with the new choice already in place.
					PathConfig.sdcardItem = SdcardSelector.EXTERNAL;
					if(mPathConfig.getRootPath() != null){
						mSwitchConfig.writeSdcardChoose(true);
					}
					else{
						// When no root path is found, the toast explains why, and the switch, the
						// static selector and the stored value all go back to the built-in choice.
						Toast.makeText(SetActivity.this, R.string.str_playback_notfindexcard, Toast.LENGTH_SHORT).show();
						switchBtn_SdcardChoose.setSwitchState(false);
						PathConfig.sdcardItem = SdcardSelector.BUILT_IN;
						mSwitchConfig.writeSdcardChoose(false);
					}
				}
				else{
					PathConfig.sdcardItem = SdcardSelector.BUILT_IN;
					mSwitchConfig.writeSdcardChoose(false);
				}
				break;
			case R.id.switchBtn_TurnDirection:
				// The stored value simply mirrors the new switch state.
				if(state)
					mSwitchConfig.writeTurnLeftRight(true);
				else
					mSwitchConfig.writeTurnLeftRight(false);
				break;
			}
		}
	}
	
	/**
	 * A single listener serves the return icon and all five buttons, dispatching on the clicked
	 * view's id.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			
			case R.id.iv_Return:
				
				onBackPressed();
				break;
				
			case R.id.btn_Change_Name:
				
				String wifiName = edt_Change_Name.getText().toString();
				// Only an empty name is refused. Nothing is trimmed, so a name made only of spaces
				// is still sent.
				if(wifiName.length() > 0){
					// rename wifi
					mSocket.sendCMD(1, wifiName, null, 0, 0, 0);
				}
				else
					WIFI_Dialog(getString(R.string.str_set_namenull));
				
				break;
			
			case R.id.btn_Reboot:
				// restart wifi module
				mSocket.sendCMD(4, null, null, 0, 0, 0);
				break;
			
			case R.id.btn_Change_Password:
				
				String password = edt_Change_Password.getText().toString();
				// Passwords of 7 or fewer characters are refused. Exactly 8 characters is
				// accepted.
				if(password.length() < 8)
					WIFI_Dialog(getString(R.string.str_set_lessthaneight));
				else
					// set password
					mSocket.sendCMD(2, null, password, 0, 0, 0);
				
				break;
			
			case R.id.btn_Clear_Password:
				
				// clear password
				mSocket.sendCMD(3, null, null, 0, 0, 0);
				break;
				
			case R.id.btn_Change_Resolution:
				
				int resSelectedItem = spin_Resolution.getSelectedItemPosition();
				// No item is selected before the camera's list has come, or when it is empty.
				if(resSelectedItem == Spinner.INVALID_POSITION){
					WIFI_Dialog(getString(R.string.str_set_wrongres));
					break;
				}
				String resStr = spin_Resolution.getItemAtPosition(resSelectedItem).toString();
				// Items are read as "width*height". For "1280*720", index is 4, width is 1280 and
				// height is 720. With no "*", substring(0, -1) throws
				// StringIndexOutOfBoundsException, and non-digit parts throw
				// NumberFormatException; neither is caught here.
				int index = resStr.indexOf("*");
				int width = Integer.parseInt(resStr.substring(0, index));
				int height = Integer.parseInt(resStr.substring(index + 1, resStr.length()));
				
				Log.d(TAG, resSelectedItem + "  " + width + " " + height);
				// A zero or negative side such as "0*720" sends nothing and leaves the saved
				// position unchanged.
				if(width > 0 && height >0){
					// set resolution
					mSocket.sendCMD(8, null, null, 25, width, height);
					// The spinner position is stored only after a command with positive width and
					// height was sent, so UPDATE_RESOLUTION reselects the last size that was
					// actually requested.
					setDefaultResolution(resSelectedItem);
				}
				else
					WIFI_Dialog(getString(R.string.str_set_wrongres));
				
				break;
				
			default:
				break;
			}
		}
	};
	
	//对话框
	private void WIFI_Dialog(String str)
	{
		// Builds and shows an info dialog with the given message. The positive button's listener
		// is empty, so it only relies on AlertDialog closing the dialog after a button press; the
		// negative button cancels it.
		new AlertDialog.Builder(this)
			.setTitle("提示")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(str)
			.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
				
			}).setNegativeButton("", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					dialog.cancel();
				}
		        }).create().show();
	}
	
	//销毁activity,返回MainActivity
	@Override
	public void onBackPressed() {
		// After the default back handling, the screen finishes, MainActivity is started explicitly
		// rather than relying on the back stack, and the command socket is stopped.
		super.onBackPressed();
		this.finish();
		Intent intent = new Intent(SetActivity.this, MainActivity.class);
		startActivity(intent);
		mSocket.stopSocket();
	}
	
	// Stops the command socket however the screen ends, also on rotation or by the system.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSocket.stopSocket();
	}
	
	private void setDefaultResolution(int index){
		// The preferences file and its key share the name "DefaultResolution"; it is private to
		// the app, and commit writes synchronously before returning.
		SharedPreferences sp = getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("DefaultResolution", index);
		edit.commit();
	}
	
	/**
	 * This reads the same file and key that setDefaultResolution writes, and falls back to 0 when
	 * nothing is stored.
	 */
	private int getDefaultResolution(){
		SharedPreferences sp = getSharedPreferences("DefaultResolution", Context.MODE_PRIVATE);
		return sp.getInt("DefaultResolution", 0);
	}
	
}
