/*
 * Decodes byte packets received from the treadmill over BLE, updates the shared static fields in
 * GVariable, saves speed and slope limits through PreferenceUtil, broadcasts the ACTION_* intents
 * so other components refresh, and in some cases writes a command back through
 * GVariable.bluetoothLeService. checkCommand tests each packet against several length-keyed
 * sections in sequence, so a packet of four or more bytes is examined both by its exact-length
 * section and by the variable-length key section. The other static helpers add up distance and
 * calories from the same shared speed and slope, estimate a plan step's calories, run six
 * arithmetic packet checks, convert a two-byte weight and format bytes as hex.
 */
package com.zalvavex.phone.run.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvavex.phone.run.bean.PlanStep;
import com.zalvavex.phone.run.bean.UserSession;
import com.zalvavex.phone.run.config.GVariable;
import com.zalvavex.phone.run.db.PreferenceUtil;

import java.util.Arrays;

public class BleUtil {
	
	private static final String TAG = "BleUtil";
	/**
	 * Every broadcast below is sent with no extras, so receivers read the new values from
	 * GVariable.
	 */
	public static final String ACTION_RECEIVE_SPEED = "com.zalvavex.receive.speed";       //自定义接收速度广播
	public static final String ACTION_RECEIVE_SLOPE = "com.zalvavex.receive.slope";       //自定义接收坡度广播
	public static final String ACTION_START_SWITCH = "com.zalvavex.run.start.switch";     //自定义开始按钮广播
	public static final String ACTION_START_SWITCH_END = "com.zalvavex.run.start.switch.end";     //运动结束通知
	public static final String ACTION_TREADMILL_CONNECTED = "com.zalvavex.run.connected";          //扫描结束并连接
	public static final String ACTION_TREADMILL_ERROR = "com.zalvavex.run.error";                  //跑步机报错
	public static final String ACTION_BACK_TO_HOME = "com.zalvavex.back.to.home";                  //返回到首页
	
	/**
	 * ble接收的协议
	 */
	public static void checkCommand (Context context,byte[] data){

		
		// Null data skips every section; every packet that is not 17 bytes long is logged as hex
		// before decoding.
		if(data != null &&  data.length != 17){
			HLog.e(TAG, "onCharacter","data="+BleUtil.byte2hex(data));
		}
		
		/**
		 * 测试  长度为3的协议包
		 */
		if(data != null && data.length == 3){
			if (data[0] == 0x05 && data[1] == 0x01 && data[2] == 0x01) {//第3个字节为0x01，表示开始按钮按下
				GVariable.cmdStartStop = true;
				Intent intentStartStop = new Intent(ACTION_START_SWITCH);
				context.sendBroadcast(intentStartStop);
				HLog.v(TAG, "checkCommand","开始按键");
			}else if (data[0] == 0x05 && data[1] == 0x01 && data[2] == 0x02) {//第3个字节为0x02，表示停止按钮按下
				GVariable.cmdStartStop = false;
				Intent intentStartStop = new Intent(ACTION_START_SWITCH);
				context.sendBroadcast(intentStartStop);
				HLog.v(TAG, "checkCommand","停止按键");
			} else if (data[0] == 0x05 && data[1] == 0x01 && data[2] == 0x03) {//第3个字节为0x03，表示速度+按钮按下
				// Key presses move speed by one unit and stop at MAX_SPEED; the broadcast is still
				// sent when the limit blocks the change.
				if(GVariable.speed < GVariable.MAX_SPEED)
				{
					GVariable.speed = GVariable.speed + 1;
				}
				HLog.v(TAG, "checkCommand","速度加1按键");
				Intent intentSpeed = new Intent(ACTION_RECEIVE_SPEED);
				context.sendBroadcast(intentSpeed);
			} else if (data[0] == 0x05 && data[1] == 0x01 && data[2] == 0x04) {//第3个字节为0x04，表示速度-按钮按下
				// The decrement stops at MIN_SPEED, and the broadcast is sent either way.
				if(GVariable.speed > GVariable.MIN_SPEED)
				{
					GVariable.speed = GVariable.speed - 1;
				}
				HLog.v(TAG, "checkCommand","速度减1按键");
				Intent intentSpeed = new Intent(ACTION_RECEIVE_SPEED);
				context.sendBroadcast(intentSpeed);
			} else if (data[0] == (byte)0xE0 && data[1] == 0x01) {//第1个字节为0xE0，表示设定速度，第3个字节表示速度
				// Masking with 0xFF reads the byte as 0..255, so 0xC8 gives 200 rather than -56.
				GVariable.speed =  data[2] & 0xFF;
				HLog.v(TAG, "checkCommand","速度到="+GVariable.speed);
				Intent intentSpeed = new Intent(ACTION_RECEIVE_SPEED);
				context.sendBroadcast(intentSpeed);
			} else if (data[0] == 0x05 && data[1] == 0x01 && data[2] == 0x05) {//第3个字节为0x05，表示升降+按钮按下
				// Slope keys stop at MAX_SLOPE going up and at zero going down.
				if(GVariable.slope < GVariable.MAX_SLOPE)
				{
					GVariable.slope = GVariable.slope + 1;
				}
				HLog.v(TAG, "checkCommand","升降加1按键");
				Intent intentSlope = new Intent(ACTION_RECEIVE_SLOPE);
				context.sendBroadcast(intentSlope);
			} else if (data[0] == 0x05 && data[1] == 0x01 && data[2] == 0x06) {//第3个字节为0x06，表示升降-按钮按下
				if(GVariable.slope > 0)
				{
					GVariable.slope = GVariable.slope - 1;
				}
				HLog.v(TAG, "checkCommand","升降减1按键");
				Intent intentSlope = new Intent(ACTION_RECEIVE_SLOPE);
				context.sendBroadcast(intentSlope);
			} else if (data[0] == (byte)0xE1 && data[1] == (byte)0x01) {//第1个字节为0xE1，表示设定升降，第3个字节表示升降度
				// No mask is applied here, so a slope byte above 0x7F is stored as a negative
				// value.
				GVariable.slope =  data[2];
				HLog.v(TAG, "checkCommand","升降到="+GVariable.slope);
				Intent intentSlope = new Intent(ACTION_RECEIVE_SLOPE);
				context.sendBroadcast(intentSlope);
			} else if (data[0] == (byte)0x02 && data[1] == (byte)0x01) {//心率，第3个字节表示心率值
				GVariable.heartRate =  data[2] & 0xff;
				// A zero heart rate is still stored, but only nonzero values are logged.
				if(GVariable.heartRate != 0){
					HLog.w(TAG, "checkCommand","心率="+GVariable.heartRate);
				}
			} else if (data[0] == 0x09 && data[1] == (byte)0x01) {//跑步机最大坡度
				// isReceiveSlope marks that the treadmill has reported its slope limit.
				GVariable.isReceiveSlope = true;
				GVariable.MAX_SLOPE = data[2];
				PreferenceUtil.setInt(context, "key_max_slope", GVariable.MAX_SLOPE);
				HLog.i(TAG, "checkCommand","最大坡度："+data[2]);
			} else if (data[0] == 0x03 && data[1] == 0x01) {//当前故障码
				int faultCode = data[2];
				HLog.e(TAG, "checkCommand","故障码="+faultCode);
				// A zero code, or one equal to the stored code, only updates the field. A new
				// nonzero code clears isRunning, resets runState, broadcasts
				// ACTION_TREADMILL_ERROR and writes a three-byte command, so repeats of the same
				// code do not trigger this again.
				if(faultCode == 0 || GVariable.faultCode == faultCode){
					GVariable.faultCode = data[2];
				}else{
					GVariable.faultCode = data[2];
					
					GVariable.isRunning = false;
					GVariable.runState = 0;
					Intent intent = new Intent(ACTION_TREADMILL_ERROR);
					context.sendBroadcast(intent);
					
					if (GVariable.bluetoothLeService != null) {
						byte[] cmd = {0x01,0x01,0x00};
						GVariable.bluetoothLeService.WriteValue(cmd);
					}
				}
			}
		}else if(data != null && data.length == 4){  //发命令之后 蓝牙的应答反馈
			// This reply carries the minimum and maximum speed, marks the connection as complete
			// and clears isConnecting.
			if (data[0] == (byte)0x09 && data[1] == (byte)0x02) {
				GVariable.isConnected = true;
				GVariable.isConnecting = false;
				GVariable.MIN_SPEED = data[2];
				GVariable.MAX_SPEED = data[3] ;
				// Bytes above 127 read as negative, so adding 256 restores the unsigned value:
				// 0xC8 reads as -56 and becomes 200.
				if(data[3] < 0)
				{
					GVariable.MAX_SPEED = data[3] + 256;
				}
				GVariable.isReceiveSpeed = true;
				//************将跑步机的最大速度记到sp中
				PreferenceUtil.setInt(context, "key_min_speed", GVariable.MIN_SPEED);
				PreferenceUtil.setInt(context, "key_max_speed", GVariable.MAX_SPEED);
				
				HLog.v(TAG, "checkCommand","最小速度："+data[2]+"---最大速度："+data[3]);
			}
		}
		
		/**
		 * 测试 长度为8的 新版本的连接跑步机的协议
		 */
		if(data != null && data.length == 8){
			// The XOR of bytes 0..6 must equal byte 7 for the device-information packet to be
			// accepted.
			byte checkSum = (byte) (data[0] ^ data[1] ^ data[2] ^ data[3]^ data[4]^ data[5]^ data[6]);
			if (data[0] == (byte)0xA9 && data[1] == 0x0A && data[2] == 0x04 && data[7] == checkSum) {       //设备信息
				if(GVariable.bluetoothLeService != null){
					// The reply echoes byte 1 and a byte derived from it by XOR with 0x26.
					byte[] cmd = {(byte)0xA9,(byte)0x8E,0x01,data[1],(byte)(data[1] ^ 0x26)};
					GVariable.bluetoothLeService.WriteValue(cmd);
				}
				GVariable.isConnected = true;
				GVariable.isConnecting = false;
				GVariable.isReceiveSlope = true;
				GVariable.isReceiveSpeed = true;
				// Bytes 3, 4 and 6 carry the minimum speed, maximum speed and maximum slope; byte
				// 5 is not read.
				GVariable.MIN_SPEED = data[3];
				GVariable.MAX_SPEED = data[4] ;  //跑步机的速度值在128以上会出现负数，暂且这样处理
				if(data[4] < 0){
					GVariable.MAX_SPEED = data[4] + 256;
				}
				GVariable.MAX_SLOPE = data[6];
				PreferenceUtil.setInt(context, "key_max_slope", GVariable.MAX_SLOPE);
				HLog.e(TAG, "checkCommand","最大坡度："+GVariable.MAX_SLOPE);
				//************将跑步机的最大速度记到sp中
				PreferenceUtil.setInt(context, "key_min_speed", GVariable.MIN_SPEED);
				PreferenceUtil.setInt(context, "key_max_speed", GVariable.MAX_SPEED);
				
				HLog.e(TAG, "checkCommand","最小速度："+GVariable.MIN_SPEED+"---最大速度："+GVariable.MAX_SPEED);
			}
			
		}
		
		/**
		 * 测试 长度为5的 新版本的连接跑步机的协议
		 */
		if (data != null && data.length == 5){
			// Byte 4 must equal the XOR of bytes 0..3.
			byte checkSum = (byte) (data[0] ^ data[1] ^ data[2] ^ data[3]);   //校验和
			if (data[0] == (byte)0xA9 && data[1] == (byte)0xE0 && data[2] == 0x01 && data[4] == checkSum) {         //速度
				// A speed is applied only if it differs from the current one and is at least
				// MIN_SPEED. While isOperationCmd is set, the treadmill's value is neither stored
				// nor broadcast, and the log shows the old speed.
				if(GVariable.speed != (data[3] & 0xFF) &&(data[3] & 0xFF) >= GVariable.MIN_SPEED ){
					if(!GVariable.isOperationCmd){
						GVariable.speed = data[3] & 0xFF;                            //跑步机发过来的速度
						// isRuned records that a treadmill speed was applied; the zero-speed
						// branch below depends on it.
						GVariable.isRuned = true;
						Intent intentSpeed = new Intent(ACTION_RECEIVE_SPEED);
						context.sendBroadcast(intentSpeed);
					}
					HLog.e(TAG, "checkCommand","速度到="+GVariable.speed);
				}else if(data[3] == 0 && GVariable.isRunning && GVariable.isRuned){
					GVariable.isRunning = false;
					GVariable.cmdStartStop = false;
					GVariable.isRuned = false;
					
					GVariable.runState=160;
					Intent intent = new Intent(ACTION_START_SWITCH_END);
					context.sendBroadcast(intent);
					HLog.e(TAG, "checkCommand","速度为0>"+BleUtil.byte2hex(data));
				}
			}else if (data[0] == (byte)0xA9 && data[1] == (byte) 0xE1 && data[2] == 0x01 && data[4] == checkSum) {   //坡度
				GVariable.slope = data[3];
				HLog.v(TAG, "checkCommand","升降到="+GVariable.slope);
				Intent intentSlope = new Intent(ACTION_RECEIVE_SLOPE);
				context.sendBroadcast(intentSlope);
			}else if (data[0] == (byte)0xA9 && data[1] == (byte) 0x09 && data[2] == 0x01 && data[4] == checkSum) {      //跑步机状态
				HLog.e(TAG, "checkCommand","状态data[3]="+data[3]);
				if(data[3] == 0x00){  //上电状态
					
				}else if(data[3] == 0x01){  //待机状态
					
				}else if(data[3] == 0x02){  //暂停状态
					
				}else if(data[3] == 0x03){  //运行状态
					
				}else if(data[3] == 0x04){  //结束状态
					
				}else if(data[3] == 0x05){  //故障状态
					
				}else if(data[3] == 0x06){    //按键状态
					
				}
			}
		}
		
		/**
		 * 测试 长度为不固定 新版本的连接跑步机的协议
		 */
		if(data != null && data.length >= 4){
			// The checksum is the XOR of every byte except the last and is compared with the last
			// byte: A9 05 01 01 needs a trailing AC. This section also sees packets of length 4,
			// 5, 6, 8 and 17 that were already handled above.
			byte checkSum = data[0];   //检验和
			for(int i = 1;i < data.length - 1; i++){
				checkSum = (byte) (data[i] ^ checkSum);
			}
			if (data[0] == (byte)0xA9 && data[1] == 0x05 && data[2] == 0x01 && checkSum == data[data.length - 1]) {         //按键
				if(data[3] == 0x01){
					// The start key is ignored while a run or a countdown is in progress, and
					// setting isCounting keeps further start presses ignored while it stays set.
					if(!GVariable.isRunning && !GVariable.isCounting){
						GVariable.cmdStartStop = true;
						GVariable.isCounting = true;
						GVariable.runState = 32;
						Intent intentStartStop = new Intent(ACTION_START_SWITCH);
						context.sendBroadcast(intentStartStop);
					}
					
					HLog.e(TAG, "checkCommand","开始按键:"+BleUtil.byte2hex(data));
				}
				
				// The stop key acts only while running. It sets isRuned to true, whereas the
				// zero-speed stop clears it.
				if(data[3] == 0x02 && GVariable.isRunning){
					GVariable.isRunning = false;
					GVariable.cmdStartStop = false;
					GVariable.isRuned = true;
					GVariable.runState=160;
					Intent intent = new Intent(ACTION_START_SWITCH_END);
					context.sendBroadcast(intent);
					HLog.e(TAG, "checkCommand","停止按键:"+BleUtil.byte2hex(data));
				}
			}
		}
		
		/**
		 * 测试 长度为6 新版本的连接跑步机的协议
		 */
		if(data != null && data.length == 6){
			// Byte 5 must equal the XOR of bytes 0..4, and byte 3 holds the fault code.
			byte checkSum = (byte) (data[0] ^ data[1] ^ data[2] ^ data[3]^ data[4]);
			if (data[0] == (byte)0xA9 && data[1] == 0x03 && data[2] == 0x02 && data[5] == checkSum) {       //设备报错
				
				// The reply is written for every valid fault packet, including zero and repeated
				// codes, before the code is compared.
				if(GVariable.bluetoothLeService != null){
					byte[] cmd = {(byte)0xA9,(byte)0x8E,0x01,data[1],(byte)(data[1] ^ 0x26)};
					GVariable.bluetoothLeService.WriteValue(cmd);
				}
				
				int faultCode = data[3];
				HLog.e(TAG, "checkCommand","故障码="+faultCode);
				// Same rule as the three-byte fault path, except that runState becomes 160 and a
				// five-byte command is written.
				if(faultCode == 0 || GVariable.faultCode == faultCode){
					GVariable.faultCode = faultCode;
				}else{
					GVariable.faultCode = faultCode;
					
					GVariable.isRunning = false;
					GVariable.runState = 160;
					Intent intent = new Intent(ACTION_TREADMILL_ERROR);
					context.sendBroadcast(intent);
					
					if (GVariable.bluetoothLeService != null) {
						byte[] cmd = {(byte)0xA9, 0x01, 0x01, 0x00, (byte) 0xA9};
						GVariable.bluetoothLeService.WriteValue(cmd);
					}
				}
			}
		}
		/**
		 * 测试 长度为17的协议包
		 */
		if(data != null && data.length == 17){
			
			
			if (data[0] == (byte) 0xA9 && data[1] == 0x02 && data[2] == 0x0D) {//如果第2个字节为0X02，是实时传回来的数据
				
			}
		}
	}
	
	/**
	 * 计算里程
	 */
	public static void countDistance(){
		// Each call adds speed/36: a speed of 60 adds about 1.667. The divisor is a float, so an
		// integer speed is not truncated.
		GVariable.runDistance += GVariable.speed/(3.6f*10);
	}
	
	/**
	 * 计算卡路里
	 */
	public static void countCalorie(){
		// With no session or no weight string, a default of 60 is used; a weight that is present
		// must parse as a float, or parseFloat throws. Each call counts one second at speed/10, so
		// 65 becomes 6.5, at the current slope.
		if(UserSession.getSession() == null || TextUtils.isEmpty(UserSession.getSession().getWeight())){
			GVariable.runHeat += (float)CalorieUtils.calculateCalorieBySecond(60f, 1, (float)GVariable.speed/10, GVariable.slope);
		}else{
			float weight = Float.parseFloat(UserSession.getSession().getWeight());
			GVariable.runHeat += (float)CalorieUtils.calculateCalorieBySecond(weight, 1, (float)GVariable.speed/10, GVariable.slope);
		}
	}
	
	/**
	 * 热量 单位分钟
	 * @param step
	 * @return
	 */
	public static float getHeat(PlanStep step,float userMass){
		float heat = 0;
		// Step time is treated as minutes and converted to seconds, so 5 becomes 300, and the
		// whole step's calories come from a single call.
		int sportSecond = step.getTime() * 60;				//计划运动的时间
		
		heat = (float)CalorieUtils.calculateCalorieBySecond(userMass, sportSecond, (float)step.getSpeed()/ 10, step.getSlope());
		return heat;
	}
	
	/**
	 * 按校验方式检测数据
	 * @param value
	 * @return
	 */
	public static boolean isChecd(int num,byte[] value){
		
		boolean result = false;
		
		HLog.i(TAG, "isChecd", "value="+Arrays.toString(value));
		
		// Any num outside 0..5 leaves result false.
		switch (num) {
			case 0:
				result = zero(value);
				break;
			case 1:
				result = one(value);
				break;
			case 2:
				result = two(value);
				break;
			case 3:
				result = three(value);
				break;
			case 4:
				result = four(value);
				break;
			case 5:
				result = five(value);
				break;
		}
		
		
		return result;
	}
	
	
	/**
	 * Each check needs exactly six bytes and reads bytes 2..5 as signed ints a, b, c, d; any other
	 * length returns false. Here c must equal a+b and d must equal a*b, so 2, 3, 5, 6 passes.
	 */
	private static boolean zero(byte[] value){
		
		boolean result = false;
		
		if(value.length == 6){
			int a = value[2];
			int b = value[3];
			int c = value[4];
			int d = value[5];
			if(c == (a+b) && d == (a*b)){
				result = true;
			}else{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Requires c = a*b and d = a+b, so 2, 3, 6, 5 passes.
	 */
	private static boolean one(byte[] value){
		
		boolean result = false;
		
		if(value.length == 6){
			int a = value[2];
			int b = value[3];
			int c = value[4];
			int d = value[5];
			if(c == (a*b) && d == (a+b)){
				result = true;
			}else{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Requires a = b+c and d = b*c, so 5, 2, 3, 6 passes.
	 */
	private static boolean two(byte[] value){
		boolean result = false;
		
		if(value.length == 6){
			int a = value[2];
			int b = value[3];
			int c = value[4];
			int d = value[5];
			if(a == (b+c) && d == (b*c)){
				result = true;
			}else{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Requires a = b*c and d = b+c, so 6, 2, 3, 5 passes.
	 */
	private static boolean three(byte[] value){
		
		boolean result = false;
		
		if(value.length == 6){
			int a = value[2];
			int b = value[3];
			int c = value[4];
			int d = value[5];
			if(a == (b*c) && d == (b+c)){
				result = true;
			}else{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Requires a = c+d and b = c*d, so 5, 6, 2, 3 passes.
	 */
	private static boolean four(byte[] value){
		
		boolean result = false;
		
		if(value.length == 6){
			int a = value[2];
			int b = value[3];
			int c = value[4];
			int d = value[5];
			if(a == (c+d) && b == (c*d)){
				result = true;
			}else{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Requires a = c*d and b = c+d, so 6, 5, 2, 3 passes.
	 */
	private static boolean five(byte[] value){
		
		boolean result = false;
		
		if(value.length == 6){
			int a = value[2];
			int b = value[3];
			int c = value[4];
			int d = value[5];
			if(a == (c*d) && b == (c+d)){
				result = true;
			}else{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * 获取体重
	 * @param high 高字节
	 * @param low 低字节
	 * @return
	 */
	public static float getWeight(int high, int low) {
		int raw = 0;

		// A negative low byte is corrected by adding 256 before joining it to high. raw is then
		// halved, with odd values rounded up, and divided by 10: high 1 and low -12 give raw 500,
		// then 250, then 25.0.
		if(low < 0){
			raw = high * 256 + (low + 256);
		}else{
			raw = high * 256 + low;
		}

		int realWeight = (raw + 1) / 2 ;

		float weight = realWeight / 10f;
		return weight;
	}
	
	/**
	 * Produces uppercase two-digit hex values joined by commas: {0x05, (byte)0xE0} gives "05,E0",
	 * and an empty array gives an empty string.
	 */
	public static String byte2hex(byte[] buffer) {
		String h = "";
		for(int i = 0; i < buffer.length; i++) 
        { 
           String temp = Integer.toHexString(buffer[i] & 0xFF); 
           if (temp.length() == 1) 
           {
        	   if(i < (buffer.length - 1)){
        		   temp = "0" + temp + ",";
        	   }else{
        		   temp = "0" + temp;
        	   }
           }else{
	    	   if(i < (buffer.length - 1)){
	    		   temp = temp + ",";
	    	   }
           }
           h = h + temp;
        } 
		return h.toUpperCase();
	}
}
