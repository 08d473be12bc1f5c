/*
 * Acts as a process-wide singleton that sends the school server's HTTP requests and drives a
 * separate MCU login, handing every outcome back to callers through single-slot listener
 * interfaces. Each request method builds a URL from the stored server address and port and sends
 * it with one shared AsyncHttpClient. It turns success or failure into a Message for mHandler,
 * whose switch forwards the payload to the matching listener. The MCU login is a small state
 * machine in mMcuLoginState. It is advanced by doLoginMcuServer, by a 20-second timeout message,
 * and by two broadcasts caught by a receiver registered in the constructor and removed in release.
 */
package com.edu.school.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.edu.school.AnyvApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one listener reference per result kind: setting a listener replaces the previous one, and
 * mHandler drops a result that arrives while its slot is null.
 */
public class LoginHelper {
    
    private static final String TAG = "LoginHelper";
    /**
     * Cleared by release, so the next getInstance call builds a fresh helper that rereads
     * preferences and registers a new receiver.
     */
    private static LoginHelper mInstance;

    /**
     * Values for Message.what. Each request's callbacks post one of these and mHandler switches on
     * it to pick the listener. LOGIN_MCU_MSG is instead posted by doLoginMcuServer as the MCU
     * login timeout.
     */
    private static final int LOGIN_RESULT_MSG = 0;
    private static final int LOGIN_MCU_MSG = 1;
    private static final int MINI_COURSE_RESULT_MSG = 2;
    private static final int LIVE_COURSE_RESULT_MSG = 3;
    private static final int PLAY_CW_URL_MSG = 4;
    private static final int PLAY_LIVE_CS_URL_MSG = 5;
    private static final int INTER_CLSROOM_RESULT_MSG = 6;
    private static final int COLLECT_RESULT_MSG = 7;
    private static final int IF_COLLECT_RESULT_MSG = 8;
    private static final int COLLECT_LIST_MSG = 9;
    private static final int BEST_COURSE_RESULT_MSG = 10;
    
    private InterClsRoomListener mInterClsRoomListener;
    private CollectResultListener mCollectResultListener;
    private IfCollectResultListener mIfCollectResultListener;
    private CollectListListener  mCollectListListener;
    private LiveCourseUrlListener mLiveCSUrlListener;
    private CoursewareUrlListener mCWUrlListener;
    private LoginResultListener mLoginResultListener;
    /**
     * Mini and best courseware share one interface but have separate slots; reqCourseware picks
     * between them by cwType.
     */
    private CourseWareResultListener mMiniCWResultListener;
    private CourseWareResultListener mBestCWResultListener;
    private LiveCourseResultListener mLiveCSResultListener;
    private McuModuleListener mMcuModuleListener;
    
    private String mServerIp;
    private String mServerPort;
    private String mUserName;
    private String mUserPwd;
    /**
     * Static, so one client is shared by every instance, including ones built after release.
     */
    private static final AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
    
    /**
     * Starts at 2, the value logoutMcuServer resets to and onMcuLoginResult sets on any failure.
     * doLoginMcuServer sets 0 while waiting, a successful result sets 1, and a front_state
     * broadcast may set any value it carries.
     */
    private int mMcuLoginState = 2;
    /**
     * Server last passed to loginMcuServer; each new call compares against it to decide between
     * reusing the current state and logging in again.
     */
    private String mMCUServerIp;
    private int mMCUServerPort;
    private EngineAgent mEngineAgent;
    private BroadcastReceiver mBCReceiver;

    /**
     * Receives an int code: the first field of the parsed reply on success, 1 if the reply parsed
     * to null, 5 when the failure status is 0, or the HTTP status of any other failure.
     */
    public interface LoginResultListener{
        void onLoginResult(int ret);
    }
    
    /**
     * Called from onMcuLoginState for every state change made through it; logoutMcuServer changes
     * the state without calling it.
     */
    public interface McuModuleListener{
        void onMcuLoginState(int state);
    }
    
    /**
     * Receives the raw JSON text of a successful reply, or null when the request failed.
     */
    public interface CourseWareResultListener{
        void onCoursewareResult(String cwList);
    }
    
    public interface LiveCourseResultListener{
        void onLiveCourseResult(String liveCSList);
    }
    
    public interface CoursewareUrlListener{
        void onCWUrlResult(String playUrl);
    }
    
    public interface LiveCourseUrlListener{
        void onLiveCSUrlResult(String playUrl);
    }
    
    public interface InterClsRoomListener{
        void onInterClsRoomResult(String roomList);
    }
    
    /**
     * Receives the parsed result on success and false on any failure, so false alone does not
     * separate a server answer from a network error.
     */
    public interface CollectResultListener{
        void onCollectResult(boolean result);
    }
    
    public interface IfCollectResultListener{
        void onIfCollectResult(boolean result);
    }
    
    public interface CollectListListener{
        void onCollectList(String result);
    }
    
    /**
     * Creates the instance lazily. That first call also constructs mHandler, which binds to the
     * calling thread's Looper, so it must come from a thread that has one, such as the main
     * thread.
     */
    public static LoginHelper getInstance(){
        if(mInstance == null){
            mInstance = new LoginHelper();
        }
        return mInstance;
    }
    
    /**
     * Seeds the HTTP server address and credentials from saved preferences, so requests can be
     * sent before setServerInfo or setUserInfo is called. The receiver registered here stays
     * registered until release.
     */
    private LoginHelper(){
        mEngineAgent = EngineAgent.getInstance();
        mServerIp = PreferenceUtil.getServerAddress();
        mServerPort = PreferenceUtil.getPortAddress();
        mUserName = PreferenceUtil.getUserName();
        mUserPwd = PreferenceUtil.getPwd();
        
        initBCReceiver();
    }
    
    public void setLoginResultListener(LoginResultListener listener){
        mLoginResultListener = listener;
    }
    
    public void setMcuModuleListener(McuModuleListener listener){
        mMcuModuleListener = listener;
    }
    
    public void setMiniCoursewareResultListener(CourseWareResultListener listener){
        mMiniCWResultListener = listener;
    }
    
    public void setBestCoursewareResultListener(CourseWareResultListener listener){
        mBestCWResultListener = listener;
    }
    
    public void setLiveCourseResultListener(LiveCourseResultListener listener){
        mLiveCSResultListener = listener;
    }
    
    public void setCWUrlListener(CoursewareUrlListener listener){
        mCWUrlListener = listener;
    }
    
    public void setLiveCSUrlListener(LiveCourseUrlListener listener){
        mLiveCSUrlListener = listener;
    }
    
    public void setInterClsRoomListener(InterClsRoomListener listener){
        mInterClsRoomListener = listener;
    }
    
    public void setCollectResultListener(CollectResultListener listener){
        mCollectResultListener = listener;
    }
    
    public void setIfCollectResultListener(IfCollectResultListener listener){
        mIfCollectResultListener = listener;
    }
    
    public void setCollectListListener(CollectListListener listener){
        mCollectListListener = listener;
    }

    /**
     * Clearing the MCU server to an empty host and port 0 makes the next loginMcuServer call see a
     * different server, since that method rejects empty hosts, so it logs out and logs in again.
     */
    public void setServerInfo(String ip, String port){
        mServerIp = ip;
        mServerPort = port;
        mMCUServerIp = "";
        mMCUServerPort = 0;
    }
    
    /**
     * Only stored here; the values take effect on the next login or MCU login, and reqInterClsRoom
     * sends the user name as userId.
     */
    public void setUserInfo(String userName, String pwd){
        mUserName = userName;
        mUserPwd = pwd;
    }
    
    public String getUserName(){
        return mUserName;
    }
    
    public String getUserPwd(){
        return mUserPwd;
    }
    
    /**
     * Sends the collect flag for one courseware item. On success it posts what
     * DataParser.parseCollectResult returns; mHandler casts that to Boolean and unboxes it, so it
     * must be a non-null Boolean. Any failure posts false.
     */
    public void collect(String cwid, String userId, String userType, boolean isCollect){
        String url = "http://" + mServerIp + ":" + mServerPort
                + "/anyvschool/services/course/collect.json?code=YOUR_SERVICE_CODE";
        RequestParams rp = new RequestParams();
        rp.put("cwid", cwid);
        rp.put("userId", userId);
        rp.put("userType", userType);
        rp.put("isCollect", Boolean.valueOf(isCollect));
        
        mAsyncHttpClient.get(url, rp, new BaseJsonHttpResponseHandler<JSONArray>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    JSONArray response) {
                Message msg = new Message();
                msg.what = COLLECT_RESULT_MSG;
                msg.obj = DataParser.parseCollectResult(rawJsonResponse);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, JSONArray errorResponse) {
                Message msg = new Message();
                msg.what = COLLECT_RESULT_MSG;
                msg.obj = false;
                mHandler.sendMessage(msg);
            }

            // Returning null means the typed response argument is null in both callbacks; they
            // read the raw text instead.
            @Override
            protected JSONArray parseResponse(String rawJsonData, boolean isFailure)
                    throws Throwable {
                return null;
            }
        });
    }
    
    /**
     * Asks whether the user has collected an item. It posts the value from
     * DataParser.parseIfCollectResult on success, with the same non-null Boolean requirement as
     * collect, and false on failure.
     */
    public void ifCollect(String cwid, String userId, String userType){
        String url = "http://" + mServerIp + ":" + mServerPort
                + "/anyvschool/services/course/ifCollect.json?code=YOUR_SERVICE_CODE";
        RequestParams rp = new RequestParams();
        rp.put("cwid", cwid);
        rp.put("userId", userId);
        rp.put("userType", userType);
        
        mAsyncHttpClient.get(url, rp, new BaseJsonHttpResponseHandler<JSONArray>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    JSONArray response) {
                Message msg = new Message();
                msg.what = IF_COLLECT_RESULT_MSG;
                msg.obj = DataParser.parseIfCollectResult(rawJsonResponse);
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, JSONArray errorResponse) {
                Message msg = new Message();
                msg.what = IF_COLLECT_RESULT_MSG;
                msg.obj = false;
                mHandler.sendMessage(msg);
            }

            @Override
            protected JSONArray parseResponse(String rawJsonData, boolean isFailure)
                    throws Throwable {
                return null;
            }
        });
    }
    
    /**
     * Starts an asynchronous login and returns before the server answers. It returns false only
     * when the JSON body could not be built or encoded, otherwise true, and the real outcome
     * arrives later as an int code to LoginResultListener.
     */
    public boolean login(){
        boolean result = true;
        String url = "http://" + mServerIp + ":" + mServerPort
                + "/anyvschool/services/course/login.json?code=YOUR_SERVICE_CODE";
        StringEntity se = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("productId", "M");
            jo.put("userId", mUserName);
            // The password goes out as the digest from MD5Generator.generate, not as the stored
            // plain value.
            jo.put("userPassword", MD5Generator.generate(mUserPwd));
            se = new StringEntity(jo.toString());
            
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        mAsyncHttpClient.post(null, url, se, "application/json", new BaseJsonHttpResponseHandler<JSONArray>(){

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    String rawJsonResponse, JSONArray response) {
                // The parsed array is read by index: [0] is the code for the listener, [1] is
                // saved as the nick name and [2] as the user type, each only when non-null.
                String[] ret = DataParser.parseLoginResult(rawJsonResponse);
                Message msg = new Message();
                msg.what = LOGIN_RESULT_MSG;
                if(ret == null){
                    msg.obj = 1;
                }else{
                    // The first field must be a decimal integer string for Integer.parseInt; for
                    // example "0" becomes code 0.
                    msg.obj = Integer.parseInt(ret[0]);
                    if(ret[1] != null){
                        PreferenceUtil.saveNickName(ret[1]);
                    }//save userType
                    if(ret[2] != null){
                        PreferenceUtil.saveUserType(ret[2]);
                    }
                }

                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, String rawJsonData,
                    JSONArray errorResponse) {
                AnyvLog.d(TAG, "onFailure " + statusCode);
                Message msg = new Message();
                msg.what = LOGIN_RESULT_MSG;
                // A status of 0 is reported as code 5; any other status, e.g. 404, is passed on
                // unchanged as the code.
                if(statusCode == 0){
                    msg.obj = 5;
                }else{
                    msg.obj = statusCode;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            protected JSONArray parseResponse(String rawJsonData,
                    boolean isFailure) throws Throwable {
                return null;
            }
            
        });

        return result;
    }
    
    /**
     * Fetches one page of courseware. cwType 0 routes the reply to the mini listener and any other
     * value, e.g. 1, to the best listener. A createTime of 0 leaves that parameter out, so only a
     * non-zero value is sent.
     */
    public void reqCourseware(final int cwType, int pageSize, long createTime){
        String url = "http://" + mServerIp + ":" + mServerPort
                + "/anyvschool/services/course/query.json?code=YOUR_SERVICE_CODE";
        RequestParams rp = new RequestParams();
        rp.put("pageSize", pageSize);
        if(0L != createTime){
            rp.put("createTime", createTime);
        }
        rp.put("cwtype", cwType);
        
        mAsyncHttpClient.get(url, rp, new BaseJsonHttpResponseHandler<JSONArray>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    JSONArray response) {
                Message msg = new Message();
                // cwType is final so this anonymous handler can read it; the failure path makes
                // the same choice, so each listener also learns of its own failures.
                msg.what = (cwType == 0) ? MINI_COURSE_RESULT_MSG : BEST_COURSE_RESULT_MSG;
                
                msg.obj = rawJsonResponse;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, JSONArray errorResponse) {
                Message msg = new Message();
                msg.what = (cwType == 0) ? MINI_COURSE_RESULT_MSG : BEST_COURSE_RESULT_MSG;
                // null is how the listener learns the request failed.
                msg.obj = null;
                mHandler.sendMessage(msg);
            }

            @Override
            protected JSONArray parseResponse(String rawJsonData, boolean isFailure)
                    throws Throwable {
                return null;
            }
        });
    }
    
    /**
     * Requests the live course list filtered by liveStatus; the raw reply or null goes to
     * LiveCourseResultListener.
     */
    public void reqLiveCourse(int liveStatus){
        String url = "http://" + mServerIp + ":" + mServerPort
                + "/anyvschool/services/course/showLiveList.json?code=YOUR_SERVICE_CODE";
        RequestParams rp = new RequestParams();
        rp.put("liveStatus", liveStatus);
        
        mAsyncHttpClient.get(url, rp, new BaseJsonHttpResponseHandler<JSONArray>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    JSONArray response) {
                Message msg = new Message();
                msg.what = LIVE_COURSE_RESULT_MSG;
                msg.obj = rawJsonResponse;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, JSONArray errorResponse) {
                Message msg = new Message();
                msg.what = LIVE_COURSE_RESULT_MSG;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }

            @Override
            protected JSONArray parseResponse(String rawJsonData, boolean isFailure)
                    throws Throwable {
                return null;
            }
        });
    }
    
    /**
     * Requests play data for one courseware id; the listener gets the whole raw reply, not an
     * extracted URL, or null on failure.
     */
    public void reqCWPlayUrl(String cwid){
        String url = "http://" + mServerIp + ":" + mServerPort
                + "/anyvschool/services/course/play.json?code=YOUR_SERVICE_CODE";
        RequestParams rp = new RequestParams();
        rp.put("cwid", cwid);
        
        mAsyncHttpClient.get(url, rp, new BaseJsonHttpResponseHandler<JSONArray>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    JSONArray response) {
                Message msg = new Message();
                msg.what = PLAY_CW_URL_MSG;
                msg.obj = rawJsonResponse;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, JSONArray errorResponse) {
                Message msg = new Message();
                msg.what = PLAY_CW_URL_MSG;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }

            @Override
            protected JSONArray parseResponse(String rawJsonData, boolean isFailure)
                    throws Throwable {
                return null;
            }
        });
    }
    
    /**
     * Pages the user's collected items the same way reqCourseware does: createTime 0 is left out,
     * and the raw reply or null goes to CollectListListener.
     */
    public void reqCollectList(String userId, int pageSize, long createTime){
        String url = "http://" + mServerIp + ":" + mServerPort
                + "/anyvschool/services/course/collectList.json?code=YOUR_SERVICE_CODE";
        RequestParams rp = new RequestParams();
        rp.put("userId", userId);
        rp.put("pageSize", pageSize);
        if(0L != createTime){
            rp.put("createTime", createTime);
        }
        
        mAsyncHttpClient.get(url, rp, new BaseJsonHttpResponseHandler<JSONArray>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    JSONArray response) {
                Message msg = new Message();
                msg.what = COLLECT_LIST_MSG;
                msg.obj = rawJsonResponse;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, JSONArray errorResponse) {
                Message msg = new Message();
                msg.what = COLLECT_LIST_MSG;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }

            @Override
            protected JSONArray parseResponse(String rawJsonData, boolean isFailure)
                    throws Throwable {
                return null;
            }
        });
    }
    
    /**
     * The school id is sent as scid and the stored user name as userId, so whatever setUserInfo
     * last set is what the server sees.
     */
    public void reqInterClsRoom(String schoolId){
        String url = "http://" + mServerIp + ":" + mServerPort
                + "/anyvschool/services/course/showClassroomList.json?code=YOUR_SERVICE_CODE";
        RequestParams rp = new RequestParams();
        rp.put("scid", schoolId);
        rp.put("userId", mUserName);
        
        mAsyncHttpClient.get(url, rp, new BaseJsonHttpResponseHandler<JSONArray>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    JSONArray response) {
                Message msg = new Message();
                msg.what = INTER_CLSROOM_RESULT_MSG;
                msg.obj = rawJsonResponse;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, JSONArray errorResponse) {
                Message msg = new Message();
                msg.what = INTER_CLSROOM_RESULT_MSG;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }

            @Override
            protected JSONArray parseResponse(String rawJsonData, boolean isFailure)
                    throws Throwable {
                return null;
            }
        });
    }

    /**
     * Requests the live course URL list for one ltid; the raw reply or null goes to
     * LiveCourseUrlListener.
     */
    public void reqLiveCSPlayUrl(String ltid){
        String url = "http://" + mServerIp + ":" + mServerPort
                + "/anyvschool/services/course/showLiveUrlList.json?code=YOUR_SERVICE_CODE";
        RequestParams rp = new RequestParams();
        rp.put("ltid", ltid);
        
        mAsyncHttpClient.get(url, rp, new BaseJsonHttpResponseHandler<JSONArray>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse,
                    JSONArray response) {
                Message msg = new Message();
                msg.what = PLAY_LIVE_CS_URL_MSG;
                msg.obj = rawJsonResponse;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    String rawJsonData, JSONArray errorResponse) {
                Message msg = new Message();
                msg.what = PLAY_LIVE_CS_URL_MSG;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }

            @Override
            protected JSONArray parseResponse(String rawJsonData, boolean isFailure)
                    throws Throwable {
                return null;
            }
        });
    }
    
    /**
     * Built along with the instance on the thread that first calls getInstance, so every listener
     * runs on that thread's Looper.
     */
    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The casts rely on each sender posting the matching type: Integer for login, Boolean
            // for collect and ifCollect, and String or null for the rest.
            switch (msg.what) {
            case LOGIN_RESULT_MSG:
                if(mLoginResultListener != null)
                    mLoginResultListener.onLoginResult((Integer)msg.obj);
                break;
                
            case MINI_COURSE_RESULT_MSG:
                if(mMiniCWResultListener != null)
                    mMiniCWResultListener.onCoursewareResult((String)msg.obj);
                break;
                
            case BEST_COURSE_RESULT_MSG:
                if(mBestCWResultListener != null)
                    mBestCWResultListener.onCoursewareResult((String)msg.obj);
                break;
                
            case LIVE_COURSE_RESULT_MSG:
                if(mLiveCSResultListener != null)
                    mLiveCSResultListener.onLiveCourseResult((String)msg.obj);
                break;

            // Reaching this case means no front_login broadcast removed the timeout within 20
            // seconds; result 1 then sets state 2.
            case LOGIN_MCU_MSG:
                // MCU login timed out
                onMcuLoginResult(1);
                break;
                
            case PLAY_CW_URL_MSG:
                if(mCWUrlListener != null)
                    mCWUrlListener.onCWUrlResult((String)msg.obj);
                break;
                
            case PLAY_LIVE_CS_URL_MSG:
                if(mLiveCSUrlListener != null)
                    mLiveCSUrlListener.onLiveCSUrlResult((String)msg.obj);
                break;
            
            case INTER_CLSROOM_RESULT_MSG:
                if(mInterClsRoomListener != null)
                    mInterClsRoomListener.onInterClsRoomResult((String)msg.obj);
                break;
                
            case COLLECT_RESULT_MSG:
                if(mCollectResultListener != null)
                    mCollectResultListener.onCollectResult((Boolean)msg.obj);
                break;
                
            case IF_COLLECT_RESULT_MSG:
                if(mIfCollectResultListener != null)
                    mIfCollectResultListener.onIfCollectResult((Boolean)msg.obj);
                break;
                
            case COLLECT_LIST_MSG:
                if(mCollectListListener != null)
                    mCollectListListener.onCollectList((String)msg.obj);
                break;

            default:
                break;
            }
        }
    };
    
    /**
     * Returns true only when the same host and port are already in state 1 or 4, so no new login
     * is needed. Otherwise it returns false, and any login it starts reports through
     * McuModuleListener. A null or empty host throws RuntimeException.
     */
    public boolean loginMcuServer(String serverIp, int serverPort){
        if(serverIp == null || serverIp.isEmpty()){
            throw new RuntimeException("loginMcu params error");
        }

        boolean result = false;
        // For the same server, states 0 and 3 do nothing, 1 and 4 report success, and any other
        // state, e.g. the initial 2, starts a new login.
        if(serverIp.equals(mMCUServerIp) && serverPort == mMCUServerPort){// same as last mcu's server
            switch (mMcuLoginState) {
            case 0:
            case 3:
                break;

            case 1:
            case 4:
                result = true;
                break;

            default:
                doLoginMcuServer();
                break;
            }
        }  else {
            // A different server first logs out of the current one, which does nothing if the
            // state is already 2, then records the new server and logs in to it.
            logoutMcuServer();
            mMCUServerIp = serverIp;
            mMCUServerPort = serverPort;
            doLoginMcuServer();
        }
        
        return result;
    }
    
    /**
     * Nulling the field means the receiver is unregistered at most once even if release is called
     * twice; the static HTTP client is kept.
     */
    public void release(){
        if(null != mBCReceiver){
            Context ctx = AnyvApplication.getApplicationInstance().getApplicationContext();
            ctx.unregisterReceiver(mBCReceiver);
            mBCReceiver = null;
        }
        mInstance = null;
    }

    /**
     * Maps an MCU login result to a state: 0 becomes 1, and any other code, e.g. 4100 or the
     * timeout's 1, becomes 2. The timeout is removed first so it cannot later override a result
     * already received.
     */
    protected void onMcuLoginResult(int ret){
        mHandler.removeMessages(LOGIN_MCU_MSG);

        int state = (ret == 0) ? 1 : 2;
        onMcuLoginState(state);
    }

    /**
     * Stores the state and then notifies the listener, so the listener sees the same value
     * mMcuLoginState holds.
     */
    protected void onMcuLoginState(int state){
        mMcuLoginState = state;
        if(null != mMcuModuleListener){
            mMcuModuleListener.onMcuLoginState(mMcuLoginState);
        }
    }
    
    /**
     * Skips when the state is already 2. Otherwise it cancels any pending timeout, sets state 2
     * without notifying McuModuleListener, and asks EngineAgent to log out.
     */
    public void logoutMcuServer(){
        if(mMcuLoginState != 2) {
            mHandler.removeMessages(LOGIN_MCU_MSG);
            mMcuLoginState = 2;
            mEngineAgent.logout();
        }
    }

    /**
     * Needs the MCU host and port already set. A 0 from EngineAgent.login only means the attempt
     * started; the result comes later through a front_login broadcast or, after 20 seconds, the
     * timeout. Any other return is reported at once as code 4100, giving state 2.
     */
    private void doLoginMcuServer(){
        mEngineAgent.setServerAddr(mMCUServerIp, mMCUServerPort);
        if(mEngineAgent.login(mUserName, mUserPwd) == 0) {
            // Removing first keeps at most one timeout pending when a login is restarted.
            mHandler.removeMessages(LOGIN_MCU_MSG);
            mHandler.sendEmptyMessageDelayed(LOGIN_MCU_MSG, 20*1000);
            onMcuLoginState(0);// logging in: front_login or the timeout answers
        }else{
            onMcuLoginResult(4100);
        }
    }
    
    /**
     * The application context is used, so the registration is not tied to an Activity. Both
     * actions carry an int extra named result, read as -1 when absent.
     */
    private void initBCReceiver(){
        Context ctx = AnyvApplication.getApplicationInstance().getApplicationContext();
        mBCReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int ret = intent.getIntExtra("result", -1);
                String action = intent.getAction();
                AnyvLog.i(TAG, "action=" + action);
                // front_login carries a login result code and goes through the same mapping as the
                // timeout. front_state carries a state that is stored as is, so a missing extra
                // stores -1.
                if ("anyv.broadcast.action.front_login".equals(action)) {
                    onMcuLoginResult(ret);
                } else if (action.equals("anyv.broadcast.action.front_state")){
                    onMcuLoginState(ret);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("anyv.broadcast.action.front_login");
        filter.addAction("anyv.broadcast.action.front_state");
        ctx.registerReceiver(mBCReceiver, filter);
    }
}
