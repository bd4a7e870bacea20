/*
 * Maps numeric command types to the byte arrays sent to the device, and defines which command type
 * follows each one. getCommandByte returns a fixed array for most types and builds a new four-byte
 * array for the two time commands, filling it from the seconds elapsed since a fixed reference
 * time. getNewCommandType gives the type that follows a given one, or 0 when none does.
 */
package com.plugin.jdblePlugin.bluetooth;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandHelp {
	
	public static final int COMMAND_732100= 732100;// 设置信道
	public static final int COMMAND_732200= 732200;//设置电流
	public static final int COMMAND_73281312=73281312;//设置功率
	public static final int COMMAND_736102=736102;//	查询固件版本
	
	public static final int COMMAND_736215=736215;
	
	public static final int COMMAND_736215206=736215206;
	
	public static final int COMMAND_736215207 =736215207;
		
	public static final int COMMAND_736410=736410;
	
	public static final int COMMAND_738116=738116;
	
	public static final int COMMAND_738216=738216;
	
	public static final int COMMAND_732101 =732101;
	

	/** 命令 读取蓝牙模块版本号 */
	public static final byte[] COMMAND_WITHDRAW_VERSION = { 's', 'j', 0, 2 };

	/** 发送指令发射频率 */
	public static final byte[] COMMAND_FLASH_0x64 = { 's', 'd', 1, 0 };
	
	public static final byte[] COMMAND_SET_ELECTRICITY = {'s','(',1,60};
	
	/** 读取当前功率 */
	public static final byte[] COMMAND_WITHDRAW_ELECTRICITY = { 's', 'j', 0, 1 };
	
	/** [set_cur,data0,data1,data2] */
	public static final byte[] COMMAND_SET_CURRENT = { 's', '"', 0, 0 };
	
	/** [channel,data0,0,0] */
	public static final byte[] COMMAND_SET_CHANNEL = { 's', '!', 0, 0 };
	
	/** [0x62,15,0] */
	public static final byte[] COMMAND_SEND_62 = { 's', 'b', 15, 0 };

	/**
	 * The holder class creates the one instance on first use; class initialization makes that
	 * creation happen only once, even across threads.
	 */
	public static CommandHelp getInstance() {
		return SingInstace.instance;
	}

	private static class SingInstace {

		static CommandHelp instance = new CommandHelp();

	}

	public byte[] getCommandByte(int commandType) {
    	
		// Stays null for any type without a case, including COMMAND_736215206 and
		// COMMAND_736215207.
		byte[] commandByte=null;
		switch (commandType) {
		case COMMAND_732100:
			// Fixed commands return the shared static array itself, so a caller that writes into
			// it changes it for every later call.
			commandByte=COMMAND_SET_CHANNEL;
			break;
		case COMMAND_732200:
			commandByte=COMMAND_SET_CURRENT;
			break;
		case COMMAND_73281312:
			commandByte=COMMAND_SET_ELECTRICITY;
			break;
		case COMMAND_732101:
			commandByte=COMMAND_WITHDRAW_ELECTRICITY;
			break;
		case COMMAND_736102:
			commandByte=COMMAND_WITHDRAW_VERSION;
			break;
		case COMMAND_736215:
			commandByte=COMMAND_SEND_62;
			break;
		case COMMAND_736410:
			commandByte=COMMAND_FLASH_0x64;
			break;
		case COMMAND_738116:
			// Sends the low two bytes of the elapsed seconds, while COMMAND_738216 sends the high
			// two; each call reads the clock again.
			byte[] flashLowTime = judgeTimeDivide();
			commandByte=new byte[] { 's', (byte) 0x81, flashLowTime[0],
							flashLowTime[1] };
			break;
		case COMMAND_738216:
			byte[] flashHigTime = judgeTimeDivide();
			commandByte=new byte[] { 's', (byte) 0x82, flashHigTime[2],
							flashHigTime[3] };
		
			break;
		default:
			break;
		}
    
		return commandByte;
    } 
 	
    /**
     * Counts whole seconds from the parsed reference time, read in the default time zone, to now,
     * and splits the count into four bytes, lowest first. For example, 0x01020304 seconds gives
     * {0x04, 0x03, 0x02, 0x01}. A parse failure leaves the count at 0 and yields four zero bytes,
     * and bits above 32 are dropped by the byte casts.
     */
    private static byte[] judgeTimeDivide() {

		long longTime = 0;
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date d1 = sdf.parse("2017-01-01 00:00:00");
			Date d2 = new Date();

			longTime = d2.getTime() - d1.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (longTime != 0) {
			longTime = longTime / 1000;
		}

		// 将秒数拆分为4个字节，低位在前
		byte bHigh1 = (byte) (longTime >> 24);
		byte bHigh2 = (byte) (longTime >> 16);
		byte bLow1 = (byte) (longTime >> 8);
		byte bLow2 = (byte) (longTime >> 0);
		byte[] timeBytes = { bLow2, bLow1, bHigh2, bHigh1 };
		return timeBytes;
	}

	/** 将上一条指令转换为下一条指令
	 * 
	 * @param command 上一条指令类型
	 * @return 下一条指令类型，没有时为0
	 */
	public int getNewCommandType(int command){
		
		// Chains 732200 to 732100 to 736215, and 736102 to 736410 to 738116 to 738216 to 73281312
		// to 732101. Any other type, including the last type of each chain, gives 0.
		int newCommand =0;
		
		switch (command) {
		case COMMAND_732100:
			newCommand = COMMAND_736215;
			break;
		case COMMAND_732200:
			newCommand = COMMAND_732100;
			break;
		case COMMAND_73281312:
			newCommand = COMMAND_732101;
			break;
		case COMMAND_736102:
			newCommand = COMMAND_736410;
			break;
		case COMMAND_736410:
			newCommand = COMMAND_738116;
			break;
		case COMMAND_738116:
			newCommand = COMMAND_738216;
			break;
		case COMMAND_738216:
			newCommand = COMMAND_73281312;
			break;
		default:
			
			break;
		}
		return newCommand;
		
	}

}
