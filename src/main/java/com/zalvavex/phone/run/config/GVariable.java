/*
 * Keeps app-wide state in public static fields that any class can read and write directly, with no
 * locking shown here. It covers the open activities, password patterns, storage paths, treadmill
 * connection flags, the live run figures, limits and the running task objects. Speed is held in
 * tenths of km/h, distance in metres and heat in raw units. The helper methods turn these into
 * display strings. Call mkdirFile before writing under the paths.
 */
package com.zalvavex.phone.run.config;

import android.app.Activity;
import android.os.Environment;

import com.zalvavex.phone.run.ble.BluetoothTreadmillService;
import com.zalvavex.phone.run.task.CommandTask;
import com.zalvavex.phone.run.task.RefreshDataTask;
import com.zalvavex.phone.run.task.TaskThread;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GVariable {
	//记录所有activity
	public static ArrayList<Activity> activities = new ArrayList<Activity>();
	/**
	 * 密码必须包含大写字母
	 */
	public static final String matchUpper = "^(?=.*[A-Z]).*$";
	/**
	 * 密码必须包含小写字母
	 */
	public static final String matchLower = "^(?=.*[a-z]).*$";
	/**
	 * 密码必须包含数字
	 */
	public static final String matchDigit = "^(?=.*[0-9]).*$";
	/**
	 * 密码必须包含特殊字符#?!@$%^&*-
	 */
	public static final String matchSpecial = "^(?=.*[#?!@$%^&*-]).*$";


	/**
	 * Evaluated once when the class loads, so the three sub-paths below keep the first root even
	 * if rootPath is reassigned later.
	 */
	public static String rootPath = Environment.getExternalStorageDirectory() + "/run/";
	public static String appPath = rootPath + "app/";
	public static String picturePath = rootPath + "picture/";
	public static String photoPath = rootPath + "photo/";
	public static String curCity = "";

	public static int currentFBPosition = 0;

	public static boolean isXieYiTwo = true;

	// =========================蓝牙连接状态==============================
	public static String treadmillAddress = "";
	public static BluetoothTreadmillService bluetoothLeService = null;

	//是否退出程序
	public static boolean isExit = false;

	public static int handState = -1;
	public static int hand2State = -1;

	//是否已经连接
	public static boolean isConnected = false;
	//是否正在连接
	public static boolean isConnecting = false;
	//蓝牙开关状态
	public static boolean bluetooth_status = false;

	// ============跑步状态============
	/**
	 * 驾驶模式
	 */
	public static boolean isInDriver = false;
	public static boolean isRunning = false;  //运行中
	public static boolean isCounting = false; //倒计时等待运行
	public static boolean isReceiveSpeed = false;  //监听速度
	public static boolean isReceiveSlope = false;  //监听坡度
	public static boolean isRuned = false;
	public static boolean isInPlay = false;  //是否在播放器页面
	public static boolean isInScene = false;  //是否在风景页面
	public static boolean cmdStartStop = false; //开始或结束是否发送命令
	public static boolean isOperationCmd = false;
	public static int damping = 1;

	//当前的速度
	public static int speed = 10;
	//当前坡度
	public static int slope = 0;
	//当前心率
	public static int heartRate = 0;

	//返回的速度
	public static int receiveSpeed = 10;
	//返回的坡度
	public static int receiveSlope = 0;

	//跑步状态
	public static int runState = 0;

	//跑步时长，单位秒
	public static int runTime = 0;

	//跑步距离，单位米
	public static float runDistance = 0f;

	//跑步卡路里
	public static double runHeat = 0;

	//记录当前显示第几段数据
	public static int chartIndex = -1;

	//图表最多显示几段数据
	public static int MAX_CHART = 12;

	//最大速度：18km/h 对应180
	public static int MAX_SPEED = 180;

	//最小速度：0.8km/h 对应8
	public static int MIN_SPEED = 8;

	//最大坡度
	public static int MAX_SLOPE = 15;

	//故障码
	public static int faultCode = 0;

	//是否挂载了SDS卡，true-已挂载 false－未挂载
	public static boolean haveSDS = false;
	
	public static DecimalFormat decimalFormat = new DecimalFormat("0.0");
	public static DecimalFormat distanceFormat = new DecimalFormat("0.00");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	public static TaskThread mTaskThread;

	public static CommandTask mCommandTask;

	public static RefreshDataTask mRefreshDataTask;

	/**
	 * mkdirs also creates missing parents such as rootPath. Existing directories are left as they
	 * are, and a failed mkdirs is not reported.
	 */
	public static void mkdirFile() {
		File appFile = new File(appPath);
		if (!appFile.exists()) {
			appFile.mkdirs();
		}
		File file = new File(appPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		File pictureFile = new File(picturePath);
		if (!pictureFile.exists()) {
			pictureFile.mkdirs();
		}
		File photoFile = new File(photoPath);
		if (!photoFile.exists()) {
			photoFile.mkdirs();
		}
	}

	public static String getSpeed(){
		// Example: speed 85 gives "8.5", and 180 gives "18.0".
		return decimalFormat.format(GVariable.speed / 10f);
	}

	public static String getSpeed(int speed){
		return decimalFormat.format(speed / 10f);
	}

	public static String getSlope(){
		return String.valueOf(GVariable.slope);
	}

	public static String getSlope(int slope){
		return String.valueOf(slope);
	}

	public static String getHeat() {
		// The int cast truncates, so runHeat 12345.6 shows "12".
		return String.valueOf((int)(GVariable.runHeat / 1000));
	}

	public static String getDistance() {
		// Formats kilometres with two decimals and then drops the last character, so the second
		// decimal is cut, not rounded. 1234 m gives "1.23" and then "1.2". 1299 m gives "1.30" and
		// then "1.3".
		String mDis = distanceFormat.format(GVariable.runDistance / 1000);
		return mDis.substring(0, mDis.length() - 1);
	}

	public static String getDistance(float runDistance) {
		// Unlike getDistance(), this rounds straight to one decimal: 1299 m gives "1.3".
		return decimalFormat.format(runDistance / 1000f);
	}

	public static String getHeart() {
		return String.valueOf(GVariable.heartRate);
	}

	public static String getWeight(float val) {
		return decimalFormat.format(val);
	}

	/**
	 * 获取跑步时长，格式HH:mm:ss
	 */
	public static String getTime() {
		// 计算小时
		int hour = GVariable.runTime / 3600;
		// 计算分钟
		int minute = ((GVariable.runTime % 3600) / 60);
		// 计算秒
		int second = (GVariable.runTime % 60);
		// Example: runTime 3725 splits into 1 h, 2 min and 5 s and builds "01:02:05". Hours are
		// not capped, so 100 h or more prints three hour digits.
		StringBuilder sBuilder = new StringBuilder();
		// 补0
		if (hour < 10) {
			sBuilder.append("0" + hour + ":");
		} else {
			sBuilder.append(hour + ":");
		}
		if (minute < 10) {
			sBuilder.append("0" + minute + ":");
		} else {
			sBuilder.append(minute + ":");
		}
		if (second < 10) {
			sBuilder.append("0" + second);
		} else {
			sBuilder.append(second);
		}
		return sBuilder.toString();
	}
}
