/*
 * Gathers static helpers for IPv4 checks, dp, sp and pixel conversion, screen size, time and
 * duration text, network state and grade labels. Most helpers reach the application through
 * AnyvApplication.getApplicationInstance() for resources and system services instead of taking a
 * Context. The "minutes ago" and "hours ago" templates are read once in a static initializer and
 * used by formateCWTime. The grade map is built on the first request and kept in a static field.
 */
package com.edu.school.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.edu.school.AnyvApplication;
import com.edu.school.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataUtil {
	private static final String TAG = "DataUtil";
	private static final String IP_REGULAR = "([0-9]|[0-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[0-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
	private final static int ONE_MIN = 60;
	private final static int ONE_HOUR = (ONE_MIN*60);
	
	private static String MIN_AGO = null;
	private static String HOUR_AGO = null;
	static {
		Context context = AnyvApplication.getApplicationInstance();
		MIN_AGO = context.getString(R.string.min_ago);
		HOUR_AGO = context.getString(R.string.hour_ago);
	}
	
	/**
	 * matches() requires the whole string to fit the pattern, not just a substring; null or empty
	 * input gives false.
	 */
	public static boolean validIPAddr(String ipAddr) {
		boolean valid = false;
		if(ipAddr != null && !ipAddr.equals("")){
			Pattern pattern = Pattern.compile(IP_REGULAR);
			Matcher matcher = pattern.matcher(ipAddr);
			valid = matcher.matches();
		}
		return valid;
	}
	
	public  static int dip2px(Context ctx , float dipValue){
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest pixel: at density
		// 1.5, 11 dip gives 16.5 + 0.5 = 17.
		return (int) (dipValue * scale + 0.5f);
	}
	
	public  static int px2dip(Context ctx , int pxValue){
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (pxValue/scale+ 0.5f);
	}

	public static int px2sp(Context context, float pxValue) {
	    final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
	    return (int) (pxValue / fontScale + 0.5f);
	}
	
    public static int sp2px(float spVal){
    	 float fontScale = AnyvApplication.getApplicationInstance().getResources().getDisplayMetrics().scaledDensity;  
         return (int) (spVal * fontScale + 0.5f); 
    }
    
    public static Resources getResources(){
    	return AnyvApplication.getApplicationInstance().getResources();
    }
    
	public static boolean isTablet(){
		WindowManager wm = (WindowManager) AnyvApplication.getApplicationInstance().getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Pixels divided by dots per inch gives each side in inches; 1080 px at 360 dpi is 3 in
		// and 1920 px at 384 dpi is 5 in, a diagonal of sqrt(34) ≈ 5.83, so that screen is not a
		// tablet.
		double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
		double screenInches = Math.sqrt(x+y);// 屏幕尺寸
		if (screenInches >= 6.0) { // 尺寸超过6寸就是平板了
			return true;
	    }
		return false ;
	}
	
	/**
	 * Null, empty or non-numeric text all give 0, so a real 0 cannot be told apart from bad input.
	 */
	public static int parseStringToInt(String value){
		int intvalue = 0;
		if(value != null && !value.isEmpty()){
			try {
				intvalue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return intvalue;
	}
	

	// 判断是否是局域网ip
	public static boolean isLanIP(String ip) {
		long nIP = getIpNum(ip);
		if ((nIP >= privateNet10Start && nIP <= privateNet10End)
			|| (nIP >= privateNet172Start && nIP <= privateNet172End)
			|| (nIP >= privateNet192Start && nIP <= privateNet192End)
			|| (nIP >= privateNetRangeStart && nIP <= privateNetRangeEnd)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 转化IP地址为 一个long数
	 */
	private static long getIpNum(String ipAddress) {
		String[] ip = ipAddress.split("\\.");
		long a = Integer.parseInt(ip[0]);
		long b = Integer.parseInt(ip[1]);
		long c = Integer.parseInt(ip[2]);
		long d = Integer.parseInt(ip[3]);

		return a * 256 * 256 * 256 + b * 256 * 256 + c * 256 + d;
	}
	
    private static final long privateNet10Start = getIpNum("10.0.0.0");
    private static final long privateNet10End = getIpNum("10.255.255.255");

    private static final long privateNet172Start = getIpNum("172.16.0.0");
    private static final long privateNet172End = getIpNum("172.31.255.255");

    private static final long privateNet192Start = getIpNum("192.168.0.0");
    private static final long privateNet192End = getIpNum("192.168.255.255");
    
    private static final long privateNetRangeStart = getIpNum("10.44.0.0");
    private static final long privateNetRangeEnd = getIpNum("10.69.0.255");
	
    public static String formateTime(long createTime) {
    	Date date = new Date(createTime);
    	DateFormat format = DateFormat.getDateTimeInstance();
    	format.setTimeZone(TimeZone.getDefault());
    	
    	return format.format(date);
	}
    
    /**
     * 获取TCP服务器地址和端口
     */
    public static String[] parseTcpServer(String server){
    	String[] tcpServer = null;
    	if(server != null && !server.isEmpty()){
    		String[] servers = server.split(";");
    		if(servers != null){
    			tcpServer = servers[0].substring(4).split(":");
    			if(tcpServer == null || tcpServer.length != 2){
    				tcpServer = null;
    			}
    		}
    	}
    	return tcpServer;
    }
    
    
	public static String formateTimeYMD(long curTime) {
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		myFormatter.setTimeZone(TimeZone.getDefault());
		return myFormatter.format(new Date(curTime));
	}

    public static String millisecondToString(long milliSecond){
    	 SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    	 myFormatter.setTimeZone(TimeZone.getDefault());
         return myFormatter.format(new Date(milliSecond));
    }
    
	/**
	 * 转化s为时分秒格式
	 */
	public static String secondsToString(int second) {
		// For example, 3725 seconds gives 1 h, 2 min and 5 s, printed as "01:02:05"; under an hour
		// the hours field is left out, so 125 prints "02:05".
		int hh = second / ONE_HOUR;
		int mm = second % ONE_HOUR / ONE_MIN;

		int ss = second % ONE_MIN;
		String stringTime;
		if (hh > 0){
			stringTime = String.format("%02d:%02d:%02d", hh, mm, ss);
		} else {
			stringTime = String.format("%02d:%02d", mm, ss);
		}
		
		return stringTime;
	}
	
    // 根据指定格式格式化s为时分秒，格式参数依次为时、分、秒
    public static String secondsToString(int second, String format){
    	// The caller's format receives hours, minutes and seconds as three int arguments, in that
    	// order.
    	int hh = second/ONE_HOUR;
        int mm = (second % ONE_HOUR) / ONE_MIN;
        int ss = second % ONE_MIN;  

        return String.format(format, hh,mm,ss);  
    }
	/**
	 * 格式化durtion(总播放时长)和current（当前播放时间）
	 */
	public static String formatePlayTime(int durtion, int current) {
		// The current position comes first, so duration 3725 and current 65 give "01:05/01:02:05".
		return secondsToString(current) + "/" + secondsToString(durtion);
	}


	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenW(Display display) {
		int screenWidth = 0;
		// Before API level 13 Display.getSize is unavailable, so getWidth is used.
		if (Build.VERSION.SDK_INT < 13){
			screenWidth = display.getWidth();
		} else {
			Point outP = new Point();
		    display.getSize(outP);
		    screenWidth = outP.x;
		}
		return screenWidth;
	}
	
	/**
	 * 获取屏幕高度
	 */
	public static int getScreenH(Display display) {
		int screenHeight = 0;
		if (Build.VERSION.SDK_INT < 13){
			screenHeight = display.getHeight();
		} else {
			Point outP = new Point();
		    display.getSize(outP);
		    screenHeight = outP.y;    
		}
		return screenHeight;
	}
	
	/**
	 * Millisecond units for formateCWTime; three days is 259,200,000, which still fits an int.
	 */
	private final static int M_ONE_MIN = 60 * 1000;
	private final static int M_ONE_HOUR = (M_ONE_MIN * 60);
	private final static int M_ONE_DAY = (M_ONE_HOUR * 24);
	private final static int M_TOW_DAY = (M_ONE_DAY * 2);
	private final static int M_THREE_DAY = (M_ONE_DAY * 3);
	
	public static String formateCWTime(long curTime, long createTime) {
		Context context = AnyvApplication.getApplicationInstance(); 
		
		SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		
		// A creation time in the future falls back to the plain date instead of a relative phrase.
		if (createTime > curTime) {
			return simple.format(new Date(createTime));
		} else {
			long difference = curTime - createTime;
			if (difference < M_ONE_MIN) {
				return context.getString(R.string.just);
			} else if (difference < M_ONE_HOUR) {
				// The difference is under an hour here, so the int cast keeps its value; 150,000
				// ms gives 2 minutes, which fills the MIN_AGO template.
				int min = (int) difference / M_ONE_MIN;
				return String.format(MIN_AGO, min);
			} else if (difference < M_ONE_DAY){
				int hour = (int) difference / M_ONE_HOUR;
				return String.format(HOUR_AGO, hour);
			} else if (difference < M_TOW_DAY){
				// From 24 to 48 hours this reads as one day ago, from 48 to 72 hours as two days
				// ago, and from 72 hours on the full date is shown.
				return context.getString(R.string.one_day_ago);
			} else if (difference < M_THREE_DAY) {
				return context.getString(R.string.two_day_ago);
			} else {
				return simple.format(new Date(createTime));
			}
		}
	}
	
	/**
	 *  判断网络是否可用
	 */
	public static boolean checkNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) (AnyvApplication
				.getApplicationInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return true;
		}
		return false;
	}
	private static HashMap<String,String> mGradeMap = null;
	/**
	 * Every caller gets the same cached instance: "11"–"16" map to grades one to six, "21"–"23" to
	 * seven to nine and "31"–"33" to ten to twelve, and other keys give null.
	 */
	public static HashMap<String, String> getGradeMap(){
		if(mGradeMap != null){
			return mGradeMap;
		}
		Resources res = AnyvApplication.getApplicationInstance().getResources();
		mGradeMap = new HashMap<String, String>();
		mGradeMap.put("11",res.getString(R.string.grade_one));
		mGradeMap.put("12",res.getString(R.string.grade_two));
		mGradeMap.put("13",res.getString(R.string.grade_three));
		mGradeMap.put("14",res.getString(R.string.grade_four));
		mGradeMap.put("15",res.getString(R.string.grade_five));
		mGradeMap.put("16",res.getString(R.string.grade_six));
		mGradeMap.put("21",res.getString(R.string.grade_seven));
		mGradeMap.put("22",res.getString(R.string.grade_eight));
		mGradeMap.put("23",res.getString(R.string.grade_nine));
		mGradeMap.put("31",res.getString(R.string.grade_ten));
		mGradeMap.put("32",res.getString(R.string.grade_eleven));
		mGradeMap.put("33",res.getString(R.string.grade_twelve));
		
		return mGradeMap;
	}
	
	public static String formateLastTime(){
		Context context = AnyvApplication.getApplicationInstance();
		return DateUtils.formatDateTime(context, System.currentTimeMillis(),
		        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	}
}
