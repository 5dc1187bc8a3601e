/*
 * Holds the integer request-type codes carried in a packet's "t" field, plus device codes carried
 * in "dvc" and stored as IdentityInfo.terminal. Handlers compare "t" against String.valueOf of a
 * code, so "t" must be the plain decimal form, e.g. "14".
 */
package com.galroza.imcenter.push.handler;

/**
 * 请求类型
 * 
 */

public  final class QType {
	
	public static final int REGIST_IDENTITY = 1;
	public static final int MESSAGE_HANDLE = 2;
	public static final int SMS_HANDLE = 3;
	public static final int FILE_HANDLE = 4;
	public static final int FORCE_LOGOUT = 5;
	public static final int USER_ONLINE = 6;
	public static final int USER_OFFLINE = 7;
	/**
	 * Heartbeat packets from clients carry this code; HeartBeatProcessHandler replies with
	 * HEART_BEAT_RESPONSE.
	 */
	public static final int FETCH_OFFLINE = 12;
	public static final int HEART_BEAT_RESPONSE = 9;
	public static final int QUARTZ_HANDLE = 10;
	public static final int USER_STATE_CHANGE = 11;
	public static final int MSG_REC = 13;
	public static final int GROUP_MESSAGE_HANDLE = 14;//群组消息转发
	public static final int GROUP_MSG_REC = 15;//群组消息接收
	
	public final class Device{
		public static final int Web = 1;
		public static final int Im = 2;
		public static final int Android = 3;
		/**
		 * Endpoints with this terminal get APNS alerts instead of UDP packets in the forward
		 * handlers.
		 */
		public static final int Iphone = 4;
	}
	
}
