/*
 * Keeps one FpvSocket for the whole app process, created in onCreate and handed to each screen
 * through getSocket, alongside three public static flags.
 */
package com.tallator.activity;

import android.app.Application;

import com.zennora.icamera.FpvSocket;

/*
 * 控制是否发送指令
 * 控制是否为查找模式
 * 是否选择彩色模式
 * SOCKET通讯对象
 */
public class Applications extends Application {
	public static boolean isSendOrder = false;
	public static int isSearchPattern = 0;
	public static boolean isSelectColor = false;
	private FpvSocket mSocket;
	@Override
	public void onCreate() {
		super.onCreate();
		mSocket = new FpvSocket();
	}

	public FpvSocket getSocket() {
		return mSocket;
	}
}
