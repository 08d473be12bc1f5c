/*
 * Turns JSON response strings into entity lists, flags and small string arrays, with one static
 * method per response shape and no state kept between calls. Each parser rejects null or empty
 * text, builds a JSONObject, reads one named array or field, and maps each element. They differ on
 * errors: some return null, while others return the elements added before the one that failed.
 * parseLiveSrcByJson hands its list to sortLiveSrc, which orders it by quality.
 */
package com.edu.school.utils;

import com.anyv.engine.RoomInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParser {
	private static final String TAG = "DataParser";
	
	/**
	 * Null or empty input and any parse error both give null, so a non-null list holds every "url"
	 * of the "videosrc" array; an empty array gives an empty list.
	 */
	public static ArrayList<String> parseVideoListByJson(String videoListStr){
		ArrayList<String> videoList = null;
		if(videoListStr != null && !videoListStr.isEmpty()){
			videoList = new ArrayList<String>();
			try {
				JSONObject json = new JSONObject(videoListStr);
				JSONArray videoArray = json.getJSONArray("videosrc");
				int length = videoArray.length();
				for(int i = 0 ; i < length ; i ++){
					videoList.add(videoArray.getJSONObject(i).getString("url"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				videoList = null;
			}	
		}
		return videoList;
	}
	
	/**
	 * Each element's "vpid" string is parsed as the quality; a non-numeric vpid throws
	 * NumberFormatException, which the broad catch absorbs.
	 */
	public static ArrayList<LiveEntity> parseLiveSrcByJson(String livesrc){
		ArrayList<LiveEntity> liveList = null;
		if(livesrc != null && !livesrc.isEmpty()){
			liveList = new ArrayList<LiveEntity>();
			try {
				JSONObject json = new JSONObject(livesrc);
				JSONArray liveArray = json.getJSONArray("liveUrlList");
				int length = liveArray.length();
				for(int i = 0 ; i < length ; i ++){
					JSONObject liveInfo = liveArray.getJSONObject(i);
					String liveurl = liveInfo.getString("liveurl");
					int videoquality = Integer.parseInt(liveInfo.getString("vpid"));
					liveList.add(new LiveEntity(liveurl,videoquality));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}	
			// Sorting runs after the catch, so even when parsing stops early the entries read so
			// far come back in ascending quality, e.g. vpid 3, 1, 2 come back as 1, 2, 3.
			sortLiveSrc(liveList);
		}
		return liveList;
	}
	
	/**
	 * Only JSONException is caught; a malformed element leaves the list holding the entries before
	 * it instead of null.
	 */
	public static ArrayList<CWCollectEntity> parseCollectListByJson(String collectList){
		ArrayList<CWCollectEntity> collectEntityList = null;
		if(collectList != null && !collectList.isEmpty()){
			collectEntityList = new ArrayList<CWCollectEntity>();
			try {
				JSONObject json = new JSONObject(collectList);
				JSONArray collectArr = json.getJSONArray("cwinfos");
				int length = collectArr.length();
				for(int i = 0 ; i < length ; i ++){
					JSONObject cob = collectArr.getJSONObject(i);
					String cwid = cob.getString("cwid");
					String cwname = cob.getString("cwname");
					String picurl = cob.getString("picurl");
					long createtime = cob.getLong("createTime");
					collectEntityList.add(new CWCollectEntity(cwid, cwname, picurl, createtime));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return collectEntityList;
	}
	
	/**
	 * Any exception ends the loop but keeps the rooms already added.
	 */
	public static ArrayList<LiveClassroomEntity> parseLiveClassroomListByJson(String lives){
		AnyvLog.d(TAG,"parseLive " + lives);
		ArrayList<LiveClassroomEntity> liveClassroomList = null;
		if(lives != null && !lives.isEmpty()){
			liveClassroomList = new ArrayList<LiveClassroomEntity>();
			try {
				JSONObject json = new JSONObject(lives);
				JSONArray liveJsonArr = json.getJSONArray("liveRoomlist");
				int length = liveJsonArr.length();
				for(int i = 0 ; i < length ; i ++){
					JSONObject lob = liveJsonArr.getJSONObject(i);
					String ltid = lob.getString("ltid");
					String livename = lob.getString("livename");
					String grade = lob.getString("grade");
					long starttime = lob.getLong("starttime");
					long endtime = lob.getLong("endtime");
					int status = lob.getInt("status");
					liveClassroomList.add(new LiveClassroomEntity(ltid, livename, grade, starttime, endtime, status));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return liveClassroomList;
	}
	
	/**
	 * Null, empty or unparseable input and a missing "ifCollect" key all give false, the same as a
	 * real false.
	 */
	public static boolean parseIfCollectResult(String collect){
		boolean isCollect = false;
		if(collect != null && !collect.isEmpty()){
			try {
				JSONObject json = new JSONObject(collect);
				isCollect = json.getBoolean("ifCollect");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isCollect;
	}
	public static boolean parseCollectResult(String collect){
		boolean isCollect = false;
		if(collect != null && !collect.isEmpty()){
			try {
				JSONObject json = new JSONObject(collect);
				isCollect = json.getBoolean("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isCollect;
	}
	
	/**
	 * Element 0 is "returnCode" as text; the display name and user type fill elements 1 and 2 only
	 * when that code is 0, e.g. {"returnCode":3} gives ["3", null, null]. Any parse error gives
	 * null.
	 */
	public static String[] parseLoginResult(String userinfo){
		String[] userinfoStr = null;
		if(userinfo != null && !userinfo.isEmpty()){
			userinfoStr = new String[3];
			try {
				JSONObject juser = new JSONObject(userinfo);
				int ret = juser.getInt("returnCode");
				userinfoStr[0] = "" + ret;
				if(ret == 0){
					JSONObject dataRecord = juser.getJSONObject("dataRecord");
					userinfoStr[1] = dataRecord.getString("userDisplayName");
					userinfoStr[2] = dataRecord.getString("userType");
				}
			} catch (Exception e) {
				e.printStackTrace();
				userinfoStr = null;
			}	
		}
		return userinfoStr;
	}
	
	/**
	 * Errors in the outer object, in the "mcuAddress" array or in an entry's "protocol" propagate
	 * to the caller as JSONException.
	 */
	public static String[] parseMcuServer(String mcuServer) throws JSONException{
		String[] reArr = null;
		if(mcuServer != null && !mcuServer.isEmpty()){
			JSONObject json = new JSONObject(mcuServer);
			JSONArray mcuaddress = json.getJSONArray("mcuAddress");
			int length =mcuaddress.length();
			// The array is created before the search, so input with no "TCP" entry yields four
			// nulls, not null.
			reArr = new String[4];
			for(int i = 0; i < length ; i ++){
				JSONObject jonb = mcuaddress.getJSONObject(i);
				String protocol = jonb.getString("protocol");
				if(protocol.equals("TCP")){
					String netip = null;
					String netport = null;
					// The two pairs are read in separate try blocks, so a missing netip or netport
					// still lets ip and port be read; an absent key leaves its slot null.
					try {
						netip = jonb.getString("netip");
						netport = jonb.getString("netport");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String ip = null;
					String port = null;
					try {
						ip = jonb.getString("ip");
						port = jonb.getString("port");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The layout is ip, port, netip, netport, taken from the first "TCP" entry;
					// the break ignores any later ones.
					reArr[0] = ip ;
					reArr[1] = port ;
					reArr[2] = netip;
					reArr[3] = netport;
					break;
				} 
			}
		}
		return reArr;
	}
	
	/**
	 * Each class entry's "roomInfoList" is flattened into one list, and every room is tagged with
	 * that entry's "frontUserID"; on JSONException the rooms built so far are returned.
	 */
	public static List<RoomInfo> parseInterClsRoomListByJson(String roomlist){
		List<RoomInfo> roomsInfos = null;
		if(roomlist != null && !roomlist.isEmpty()){
			roomsInfos = new ArrayList<RoomInfo>();
			try {
				JSONObject json = new JSONObject(roomlist);
				JSONArray clsArr = json.getJSONArray("classRoomListResult");
				int clslength = clsArr.length();
				for(int clsnum = 0 ; clsnum < clslength ; clsnum ++){
					JSONObject clsjs = clsArr.getJSONObject(clsnum);
					JSONArray roomlists = clsjs.getJSONArray("roomInfoList");
					int frontUserId = clsjs.getInt("frontUserID");
					int roomlength = roomlists.length();
					for(int roomnum = 0 ; roomnum < roomlength ; roomnum ++){
						JSONObject roomjs = roomlists.getJSONObject(roomnum);
						RoomInfo roomInfo = new RoomInfo();
						roomInfo.setRoomID(roomjs.getInt("roomId"));
						roomInfo.setMaxUserCount(roomjs.getInt("maxUserCount"));
						roomInfo.setCurUserCount(roomjs.getInt("curUserCount"));
						roomInfo.setRoomName(roomjs.getString("roomName"));
						roomInfo.setNodeDoMainID(roomjs.getString("nodeId"));
						roomInfo.setNodeDoMainName(roomjs.getString("nodeName"));
						// These two fields arrive as strings and go through parseStringToInt, so a
						// non-numeric value becomes 0 rather than ending the loop.
						roomInfo.setRoomType(DataUtil.parseStringToInt(roomjs.getString("roomType")) );
						roomInfo.setUserRight(roomjs.getInt("userRight"));
						roomInfo.setVerifyMode(DataUtil.parseStringToInt( roomjs.getString("verifyMode")) );
						roomInfo.setRouterAddr(roomjs.getString("roomRouterAddr"));
						roomInfo.setServerAddr(roomjs.getString("srvAddr"));
						roomInfo.setFrontUserId(frontUserId);
						roomsInfos.add(roomInfo);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return roomsInfos;
		
	}
	
	public static ArrayList<CoursewareEntity> parseCoursewareListByJson(String courseware){
		ArrayList<CoursewareEntity> coursewareList = null;
		if(courseware != null && !courseware.isEmpty()){
			coursewareList = new ArrayList<CoursewareEntity>();
			try {
				JSONObject json = new JSONObject(courseware);
				JSONArray coursewerinfo = json.getJSONArray("cwinfos");
				int length = coursewerinfo.length();
				for(int cnum = 0 ; cnum < length ; cnum ++){
					JSONObject cjson = coursewerinfo.getJSONObject(cnum);
					String cwid = cjson.getString("cwid");
					String cwname = cjson.getString("cwname");
					long cwtime = cjson.getLong("createTime");
					String tname = cjson.getString("tname");
					String csname = cjson.getString("csname");
					String grade = cjson.getString("grade");
					String picurl = cjson.getString("picurl");
					// The constructor takes csname, grade and tname in a different order than they
					// are read.
					coursewareList.add(new CoursewareEntity(cwid, cwname, csname, grade, tname, cwtime, picurl));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return coursewareList;
	}
	
	private static void sortLiveSrc(ArrayList<LiveEntity> list){
		Collections.sort(list, new Comparator<LiveEntity>() {
			@Override
			public int compare(LiveEntity lhs, LiveEntity rhs) {
				// The sign of the difference tells Collections.sort to order the entries by
				// ascending quality.
				return lhs.getVideoQuality() - rhs.getVideoQuality();
			}
		});
	}
	
	
	

}
