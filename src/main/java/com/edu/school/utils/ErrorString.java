/*
 * Maps numeric error codes to string resource IDs, with one table for login results and a separate
 * one for codes marked as Anyv SDK errors. The tables are independent: code 1 means a server error
 * for login but a timeout in the SDK table. Any code not listed falls back to error_unkown.
 */
package com.edu.school.utils;

import com.edu.school.R;

public class ErrorString {
	/**
	 * Only codes 1, 2, 3, 5 and 404 have their own messages; every other value, such as 4, returns
	 * error_unkown.
	 */
	public static int getLoginErrorStringId(int errCode) {
		int res = R.string.error_unkown;
		switch (errCode) {
		case 1:
			res = R.string.error_server_error;
			break;
		case 2:
			res = R.string.error_user_not_found;
			break;
		case 3:
			res = R.string.error_password_error;
			break;
		case 5:
			res = R.string.error_time_out;
			break;
		case 404:
			res = R.string.error_server_cant_connect;
			break;
		default:
			break;
		}

		return res;
	}
	
	//Anyv SDK
	public static int getErrorStringId(int errCode) {
		int res = R.string.error_unkown;
		switch (errCode) {
		case 1: {
			res = R.string.error_time_out;
			break;
		}
		
		case 4099://服务器错误
			res = R.string.error_server_error;
			break;
			
		case 4100:
			res = R.string.error_fail_connect;
			break;
		
		case 4101://用户不存在
			res = R.string.error_user_not_found;
			break;
			
		case 4102:
			res = R.string.error_verify_failed;
			break;
		
		case 4103:
			res = R.string.error_access_denied;
			break;
			
		case 4104:
			res = R.string.error_invalid_arg;
			break;	
			
		case 8450:
			res = R.string.error_room_not_found;
			break;
			
		case 8449://密码错误
			res = R.string.error_password_error;
			break;
			
		case 8451://人数已超
			res = R.string.error_room_overflow;
			break;
			
		case 20480://用户已在房间
			res = R.string.error_relogin_room;
			break;
			
		case 8457:	//要求输入房间密码
			res = R.string.error_need_room_passwd;
			break;
			
		case 8460:	//房间已停用
			res = R.string.error_room_off;
			break;
			
		case 8458:	//房间已锁定
			res = R.string.error_room_locked;
			break;
			
		case 8459:		//房间已超时
			res = R.string.error_room_over_time;
			break;	
			
		case 8461: // 拒绝了knock
			res = R.string.error_deny_knock;
			break;
			
		case 8462: // 拒绝了knock 多人登陆
			res = R.string.error_multi_deny_knock;
			break;
			
		case 8466:
			res = R.string.error_same_user;
			break;
		case 8463://CAS登陆失败
			res = R.string.error_server_cas_failed;
			break;
		case 8464://CAS断线
			res = R.string.error_server_cas_disconnect;
			break;	
	}
		return res;
	}
}
