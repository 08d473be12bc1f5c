/*
 * Persists login credentials, server and MCU endpoints, user identity, capture settings,
 * audio-processing switches and modes, and a few launch flags in one private SharedPreferences
 * file. Each setting pairs a static getter, which returns a fixed default when nothing is stored,
 * with a static saver that writes through commit(), so the value is on disk before the call
 * returns. Keys are looked up from string resources on every call, so a getter and its saver agree
 * only because both name the same resource. The context and preferences are captured when the
 * class loads, so the application instance must exist before any member is first touched.
 */
package com.edu.school.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.anyv.engine.CommonDefine;
import com.edu.school.AnyvApplication;
import com.edu.school.R;

public class PreferenceUtil {
    /**
     * Resolved once during static initialization; if getApplicationInstance() is not yet set at
     * that moment, class loading fails and every later use of this class fails too.
     */
    private static final Context mContext = AnyvApplication.getApplicationInstance().getApplicationContext();
    /**
     * The file name comes from a resource, so every method here shares this single preference
     * file.
     */
    private static final SharedPreferences mPreference = mContext.getSharedPreferences(
            mContext.getString(R.string.pref_name_key), Context.MODE_PRIVATE);
    /**
     * Default for several string settings, so an unset username, password, server or MCU address
     * reads back as an empty string rather than null.
     */
    private static final String DEFAULT_SERVRE = "";
    /**
     * Default for the server port, returned until savePortAddress stores another value.
     */
    private static final String DEFAULT_PORT = "9090";

    /**
     * Read with an empty default, so callers can test for an empty string to see whether a
     * username was ever saved.
     */
    public static String getUserName() {
        return mPreference.getString(mContext.getString(R.string.pref_user_name_key), DEFAULT_SERVRE);
    }

    public static String getPwd() {
        return mPreference.getString(mContext.getString(R.string.pref_pwd_key), DEFAULT_SERVRE);
    }

    public static String getServerAddress() {
        return mPreference.getString(mContext.getString(R.string.pref_server_key), DEFAULT_SERVRE);
    }

    public static String getPortAddress() {
        return mPreference.getString(mContext.getString(R.string.pref_port_key), DEFAULT_PORT);
    }

    /**
     * commit() writes synchronously on the calling thread and its boolean result is ignored here,
     * so a failed write is not reported; every saver below follows the same pattern.
     */
    public static void saveServerAddress(String ip) {
        mPreference.edit().putString(mContext.getString(R.string.pref_server_key), ip).commit();
    }

    public static String getMcuServerIp() {
        return mPreference.getString(mContext.getString(R.string.pref_mcu_server_ip_key), DEFAULT_SERVRE);
    }

    public static String getUserType() {
        // The user type is kept as a string, with "0" when nothing is stored.
        return mPreference.getString(mContext.getString(R.string.pref_user_type_key), "0");
    }

    public static void saveUserType(String userType) {
        mPreference.edit().putString(mContext.getString(R.string.pref_user_type_key), userType).commit();
    }
    public static String getMcuServerPort() {
        // Unlike the MCU address, the MCU port defaults to "0" rather than an empty string.
        return mPreference.getString(mContext.getString(R.string.pref_mcu_server_port_key), "0");
    }

    public static void saveMcuServerIp(String ip) {
        mPreference.edit().putString(mContext.getString(R.string.pref_mcu_server_ip_key), ip).commit();
    }

    public static void saveMcuServerPort(String port) {
        mPreference.edit().putString(mContext.getString(R.string.pref_mcu_server_port_key), port).commit();
    }

    public static void savePortAddress(String port) {
        mPreference.edit().putString(mContext.getString(R.string.pref_port_key), port).commit();
    }

    public static void saveUserName(String userName) {
        mPreference.edit().putString(mContext.getString(R.string.pref_user_name_key), userName).commit();
    }

    public static void savePwd(String pwd) {
        mPreference.edit().putString(mContext.getString(R.string.pref_pwd_key), pwd).commit();
    }

    /**
     * Falls back to the engine's front capture device constant when no camera index has been
     * saved.
     */
    public static int getCameraId() {
        return mPreference.getInt(mContext.getString(R.string.pref_capture_index_key), CommonDefine.CAP_DEV_FRONT);
    }

    public static void saveCameraId(int cameraId) {
        mPreference.edit().putInt(mContext.getString(R.string.pref_capture_index_key), cameraId).commit();
    }

    /**
     * Capture defaults are 15 frames, 640 by 480 and a bit rate of 512 until the matching savers
     * run.
     */
    public static int getLocalVideoFrameRate() {
        return mPreference.getInt(mContext.getString(R.string.pref_capture_frame_rate_key), 15);
    }

    public static void saveLocalVideoFrameRate(int frameRate) {
        mPreference.edit().putInt(mContext.getString(R.string.pref_capture_frame_rate_key), frameRate).commit();
    }

    /**
     * Height and width are stored under separate keys, so saving only one leaves the other at its
     * own default (for example a saved height of 720 with width still 640).
     */
    public static int getLocalVideoHeight() {
        return mPreference.getInt(mContext.getString(R.string.pref_capture_height_key), 480);
    }

    public static void saveLocalVideoHeight(int height) {
        mPreference.edit().putInt(mContext.getString(R.string.pref_capture_height_key), height).commit();
    }

    public static int getLocalVideoWidth() {
        return mPreference.getInt(mContext.getString(R.string.pref_capture_width_key), 640);
    }

    public static void saveLocalVideoWidth(int width) {
        mPreference.edit().putInt(mContext.getString(R.string.pref_capture_width_key), width).commit();
    }

    public static int getLocalVideoBitRate() {
        return mPreference.getInt(mContext.getString(R.string.pref_capture_bit_rate_key), 512);
    }

    public static void saveLocalVideoBitRate(int bitRate) {
        mPreference.edit().putInt(mContext.getString(R.string.pref_capture_bit_rate_key), bitRate).commit();
    }

    /**
     * The codec default is the engine's VPX constant.
     */
    public static int getLocalVideoCodecId() {
        return mPreference.getInt(mContext.getString(R.string.pref_capture_codec_key), CommonDefine.VIDEO_CODEC_VPX);
    }

    public static void saveLocalVideoCodecId(int codecId) {
        mPreference.edit().putInt(mContext.getString(R.string.pref_capture_codec_key), codecId).commit();
    }

    /**
     * The FEC default is the engine's low FEC constant.
     */
    public static int getFecMode() {
        return mPreference.getInt(mContext.getString(R.string.pref_audio_fec_key), CommonDefine.AUDIO_FEC_LOW);
    }

    public static void saveFecMode(int fecMode) {
        mPreference.edit().putInt(mContext.getString(R.string.pref_audio_fec_key), fecMode).commit();
    }

    /**
     * The AEC, AGC, ANS and VAD switches all default to true, so each feature reads as on until a
     * saver stores false.
     */
    public static boolean getAecSwitchState() {
        return mPreference.getBoolean(mContext.getString(R.string.pref_aec_switch_key), true);
    }

    public static void saveAecSwitchState(boolean state) {
        mPreference.edit().putBoolean(mContext.getString(R.string.pref_aec_switch_key), state).commit();
    }

    public static boolean getAgcSwitchState() {
        return mPreference.getBoolean(mContext.getString(R.string.pref_agc_switch_key), true);
    }

    public static void saveAgcSwitchState(boolean state) {
        mPreference.edit().putBoolean(mContext.getString(R.string.pref_agc_switch_key), state).commit();
    }

    /**
     * Stored as a plain int with default 2; this class does not range-check it, and the ANS mode
     * below behaves the same with default 1.
     */
    public static int getAgcMode() {
        return mPreference.getInt(mContext.getString(R.string.pref_agc_mode_key), 2);
    }

    public static void saveAgcMode(int mode) {
        mPreference.edit().putInt(mContext.getString(R.string.pref_agc_mode_key), mode).commit();
    }

    public static boolean getAnsSwitchState() {
        return mPreference.getBoolean(mContext.getString(R.string.pref_ans_switch_key), true);
    }

    public static void saveAnsSwitchState(boolean state) {
        mPreference.edit().putBoolean(mContext.getString(R.string.pref_ans_switch_key), state).commit();
    }

    public static int getAnsMode() {
        return mPreference.getInt(mContext.getString(R.string.pref_ans_mode_key), 1);
    }

    public static void saveAnsMode(int mode) {
        mPreference.edit().putInt(mContext.getString(R.string.pref_ans_mode_key), mode).commit();
    }

    public static boolean getVadSwitchState() {
        return mPreference.getBoolean(mContext.getString(R.string.pref_vad_switch_key), true);
    }

    public static void saveVadSwitchState(boolean state) {
        mPreference.edit().putBoolean(mContext.getString(R.string.pref_vad_switch_key), state).commit();
    }

    /**
     * Returns true until saveFirstRunLiveRoom(false) is stored, so a caller can show one-time
     * content and then clear the flag.
     */
    public static boolean isFirstRunLiveRoom() {
        return mPreference.getBoolean(mContext.getString(R.string.pref_first_run_liveroom), true);
    }

    public static void saveFirstRunLiveRoom(boolean state) {
        mPreference.edit().putBoolean(mContext.getString(R.string.pref_first_run_liveroom), state).commit();
    }

    /**
     * Returns an empty string when no file name has been stored.
     */
    public static String getAPKFileName(){
    	return mPreference.getString(mContext.getString(R.string.pref_apk_file_key), "");
    }
    
    public static void setAPKFileName(String name){
    	mPreference.edit().putString(mContext.getString(R.string.pref_apk_file_key), name).commit();
    }
    
    /**
     * Hard decoding defaults to off, unlike the audio switches.
     */
    public static boolean isHardDecode() {
        return mPreference.getBoolean(mContext.getString(R.string.pref_is_hd), false);
    }

    public static void saveHardDecode(boolean state) {
        mPreference.edit().putBoolean(mContext.getString(R.string.pref_is_hd), state).commit();
    }
    
    /**
     * Returns a boxed Boolean, but getBoolean with a default never yields null here, so unboxing
     * at the caller is fine; defaults to true.
     */
    public static Boolean isFirstLaunch() {
		      return mPreference.getBoolean(
					mContext.getString(R.string.pref_first_launch_key), true);

	}

	public static void  setFirstLaunch(boolean bVal) {
		  mPreference.edit()
	          .putBoolean(mContext.getString(R.string.pref_first_launch_key), bVal)
	          .commit();			
	}


	/**
	 * Defaults to false, so a fresh install reads as not logged in.
	 */
	public static Boolean getLoginStateAtLast() {
		return mPreference.getBoolean(
				mContext.getString(R.string.pref_login_state_at_last_key), false);
					
	}
	
	public static void  setLoginStateAtLast(boolean bVal) {
		mPreference.edit()
		.putBoolean(mContext.getString(R.string.pref_login_state_at_last_key), bVal)
		.commit();			

	}

	/**
	 * The user ID is stored as a string with an empty default, separate from the integer IDs in
	 * RoomUser.
	 */
	public static String getUserId() {
		return mPreference.getString(
				mContext.getString(R.string.pref_user_id_key), "");
		
	}
	
	public static void saveUserId(String userId) {
		mPreference.edit()
		.putString(mContext.getString(R.string.pref_user_id_key), userId)
		.commit();
				
	}
	

	  public static void saveNickName(String nickName) {
	  mPreference.edit().putString(mContext.getString(R.string.pref_nick_name_key), nickName).commit();
		}

	  public static String getNickName() {
		    return mPreference.getString(mContext.getString(R.string.pref_nick_name_key), "");
	  }  
	  
	  /**
	   * Stored as a long; getLastUpdateTime returns 0 when nothing has been saved, which callers
	   * can treat as never updated.
	   */
	  public static void saveLastUpdateTime(long time){
		  mPreference.edit().putLong(mContext.getString(R.string.pref_last_update_time), time).commit();
	  }
	  
	  public static long getLastUpdateTime(){
		  return mPreference.getLong(mContext.getString(R.string.pref_last_update_time), 0);
	  }
}
