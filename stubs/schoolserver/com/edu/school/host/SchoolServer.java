/*
 * A small working stand-in for the school's course server that the app's LoginHelper talks to
 * (and AnyvUpdateManager's update check). The real server can't be had; this one listens on
 * 127.0.0.1 only and does the work on the data of stubs/schoolserver/school-data.json (read from
 * the working directory), kept in memory while it runs.
 *
 * API calls: http://127.0.0.1:PORT/anyvschool/services/course/NAME.json?code=YOUR_SERVICE_CODE&...
 * (parameters in the query; a wrong code or an unknown NAME gives HTTP 404):
 *   login.json           POST JSON {productId, userId, userPassword = MD5 hex of the password}
 *                        -> {"returnCode":0,"dataRecord":{"userDisplayName","userType"}}, 2 unknown user,
 *                           3 wrong password
 *   query.json           cwtype, pageSize, [createTime] -> {"cwinfos":[{cwid,cwname,createTime,tname,csname,
 *                        grade,picurl}]} that type, newest first, only older than createTime when given
 *   play.json            cwid -> {"videosrc":[{"url"}]} (empty for an unknown cwid)
 *   showLiveList.json    liveStatus (the app sends 3, all) -> {"liveRoomlist":[{ltid,livename,grade,
 *                        starttime,endtime,status}]}, every live class, status from the current time: 0 not
 *                        started, 1 on air, 2 ended
 *   showLiveUrlList.json ltid -> {"liveUrlList":[{"liveurl","vpid"}]} (vpid "2" high, "3" normal, "4" smooth);
 *                        streams exist only while the class is on air, else the list is empty
 *   showClassroomList.json scid, userId -> {"classRoomListResult":[{"frontUserID","roomInfoList":[{roomId,
 *                        maxUserCount,curUserCount,roomName,nodeId,nodeName,roomType,userRight,verifyMode,
 *                        roomRouterAddr,srvAddr}]}]}; frontUserID and userRight are the user's; unknown user: []
 *   collect.json         cwid, userId, userType, isCollect -> {"success"}: adds (with the time added) or removes
 *                        that courseware in the user's favourites; false for an unknown cwid or user
 *   ifCollect.json       cwid, userId, userType -> {"ifCollect"}
 *   collectList.json     userId, pageSize, [createTime] -> {"cwinfos":[{cwid,cwname,picurl,createTime}]}, the
 *                        user's favourites newest first by the time added (createTime = that time), only older
 *                        than createTime when given
 *   version.json         -> {"versionCode":N,"versionName","notes","fileName","url":"http://127.0.0.1:PORT/files/NAME"}
 *                        the newest app version (data "version"); the update check compares versionCode
 * Other paths:
 *   /thumbs/COLOUR.png   a solid placeholder picture for picurl, colours from data "thumbColors"
 *   /files/NAME          the update package named by data "version.fileName" (a small zip holding the
 *                        version data, standing in for the APK)
 * In the data, "${host}" and "${port}" in URLs and srvAddr stand for this server's own address.
 * Live classes give their times as minutes from the server's start (startMinutes/endMinutes); they are turned
 * into starttime/endtime in milliseconds when the data is loaded. Favourites live in data "favourites":
 * {userId: [{cwid, time}]}.
 */
package com.edu.school.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolServer {
    private static final String HOST = "127.0.0.1";
    private static final String API = "/anyvschool/services/course/";
    private static final String DATA_FILE = "stubs/schoolserver/school-data.json";

    private final int mRequestedPort;
    private final JSONObject mData;
    private HttpServer mServer;
    private long mLastFavouriteTime;

    public SchoolServer(int port) {
        mRequestedPort = port;
        try {
            mData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            for (JSONObject live : list("lives")) {
                live.put("starttime", now + live.getLong("startMinutes") * 60000L);
                live.put("endtime", now + live.getLong("endMinutes") * 60000L);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("can't load " + DATA_FILE, e);
        }
    }

    public void start() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(HOST, mRequestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("can't listen on " + HOST + ":" + mRequestedPort, e);
        }
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The live data the server answers from; changes take effect on the next request. */
    public JSONObject getData() {
        return mData;
    }

    /** Runs on the server's one dispatcher thread; the data is shared with getData's callers. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            String type = "application/json;charset=UTF-8";
            byte[] reply = null;
            synchronized (mData) {
                if (path.startsWith(API)) {
                    Map<String, String> p = parseQuery(exchange.getRequestURI().getRawQuery());
                    JSONObject json = mData.getString("serviceCode").equals(p.get("code"))
                            ? call(path.substring(API.length()), p, exchange.getRequestBody()) : null;
                    if (json != null) {
                        reply = json.toString().replace("${host}", HOST)
                                .replace("${port}", String.valueOf(getPort())).getBytes(StandardCharsets.UTF_8);
                    }
                } else if (path.startsWith("/thumbs/")) {
                    type = "image/png";
                    reply = thumb(path.substring("/thumbs/".length()).replace(".png", ""));
                } else if (path.startsWith("/files/")) {
                    type = "application/vnd.android.package-archive";
                    reply = packageFile(path.substring("/files/".length()));
                }
            }
            if (reply == null) {
                send(exchange, 404, "text/plain;charset=UTF-8", ("no " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, type, reply);
            }
        } catch (Exception e) {
            // a bad number or a missing parameter in the request
            send(exchange, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The answer of one API call, or null for an unknown one. */
    private JSONObject call(String name, Map<String, String> p, InputStream body) throws Exception {
        switch (name) {
            case "login.json":
                return login(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
            case "query.json": {
                int cwtype = Integer.parseInt(p.get("cwtype"));
                List<JSONObject> ofType = new ArrayList<JSONObject>();
                for (JSONObject cw : list("coursewares")) {
                    if (cw.getInt("cwtype") == cwtype) {
                        ofType.add(cw);
                    }
                }
                JSONArray page = new JSONArray();
                for (JSONObject cw : page(ofType, "createTime", p)) {
                    page.put(new JSONObject().put("cwid", cw.getString("cwid"))
                            .put("cwname", cw.getString("cwname"))
                            .put("createTime", cw.getLong("createTime"))
                            .put("tname", cw.getString("tname"))
                            .put("csname", cw.getString("csname"))
                            .put("grade", cw.getString("grade"))
                            .put("picurl", cw.getString("picurl")));
                }
                return new JSONObject().put("cwinfos", page);
            }
            case "play.json": {
                JSONObject cw = find("coursewares", "cwid", p.get("cwid"));
                JSONArray list = new JSONArray();
                JSONArray videos = cw == null ? new JSONArray() : cw.getJSONArray("videos");
                for (int i = 0; i < videos.length(); i++) {
                    list.put(new JSONObject().put("url", videos.getString(i)));
                }
                return new JSONObject().put("videosrc", list);
            }
            case "showLiveList.json":
                return liveList();
            case "showLiveUrlList.json": {
                JSONArray list = new JSONArray();
                JSONObject live = find("lives", "ltid", p.get("ltid"));
                if (live != null && liveStatus(live, System.currentTimeMillis()) == 1) {
                    list = live.getJSONArray("streams");
                }
                return new JSONObject().put("liveUrlList", list);
            }
            case "showClassroomList.json": {
                JSONObject user = find("users", "userId", p.get("userId"));
                JSONArray result = new JSONArray();
                for (JSONObject group : list("classrooms")) {
                    if (user != null && group.getString("scid").equals(p.get("scid"))) {
                        JSONArray rooms = group.getJSONArray("roomInfoList");
                        JSONArray mine = new JSONArray();
                        for (int i = 0; i < rooms.length(); i++) {
                            mine.put(new JSONObject(rooms.getJSONObject(i).toString())
                                    .put("userRight", user.getInt("userRight")));
                        }
                        result.put(new JSONObject().put("frontUserID", user.getInt("frontUserId"))
                                .put("roomInfoList", mine));
                    }
                }
                return new JSONObject().put("classRoomListResult", result);
            }
            case "collect.json":
                return new JSONObject().put("success",
                        collect(p.get("userId"), p.get("cwid"), Boolean.parseBoolean(p.get("isCollect"))));
            case "ifCollect.json":
                return new JSONObject().put("ifCollect", favouriteIndex(favourites(p.get("userId")), p.get("cwid")) >= 0);
            case "collectList.json": {
                List<JSONObject> kept = new ArrayList<JSONObject>();
                JSONArray mine = favourites(p.get("userId"));
                for (int i = 0; mine != null && i < mine.length(); i++) {
                    if (find("coursewares", "cwid", mine.getJSONObject(i).getString("cwid")) != null) {
                        kept.add(mine.getJSONObject(i));
                    }
                }
                JSONArray page = new JSONArray();
                for (JSONObject fav : page(kept, "time", p)) {
                    JSONObject cw = find("coursewares", "cwid", fav.getString("cwid"));
                    page.put(new JSONObject().put("cwid", cw.getString("cwid"))
                            .put("cwname", cw.getString("cwname"))
                            .put("picurl", cw.getString("picurl"))
                            .put("createTime", fav.getLong("time")));
                }
                return new JSONObject().put("cwinfos", page);
            }
            case "version.json": {
                JSONObject v = mData.getJSONObject("version");
                return new JSONObject(v.toString()).put("url", "http://${host}:${port}/files/" + v.getString("fileName"));
            }
            default:
                return null;
        }
    }

    private JSONObject login(JSONObject req) throws Exception {
        JSONObject user = find("users", "userId", req.getString("userId"));
        if (user == null) {
            return new JSONObject().put("returnCode", 2);
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(user.getString("password").getBytes(StandardCharsets.UTF_8));
        if (!String.format("%032x", new BigInteger(1, md5)).equalsIgnoreCase(req.getString("userPassword"))) {
            return new JSONObject().put("returnCode", 3);
        }
        return new JSONObject().put("returnCode", 0).put("dataRecord", new JSONObject()
                .put("userDisplayName", user.getString("userDisplayName"))
                .put("userType", user.getString("userType")));
    }

    /** 0 not started, 1 on air, 2 ended. */
    private static int liveStatus(JSONObject live, long now) throws JSONException {
        if (now < live.getLong("starttime")) {
            return 0;
        }
        return now < live.getLong("endtime") ? 1 : 2;
    }

    private JSONObject liveList() throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (JSONObject live : list("lives")) {
            list.put(new JSONObject().put("ltid", live.getString("ltid"))
                    .put("livename", live.getString("livename"))
                    .put("grade", live.getString("grade"))
                    .put("starttime", live.getLong("starttime"))
                    .put("endtime", live.getLong("endtime"))
                    .put("status", liveStatus(live, now)));
        }
        return new JSONObject().put("liveRoomlist", list);
    }

    private boolean collect(String userId, String cwid, boolean add) throws JSONException {
        if (find("users", "userId", userId) == null || find("coursewares", "cwid", cwid) == null) {
            return false;
        }
        JSONArray mine = favourites(userId);
        if (mine == null) {
            mine = new JSONArray();
            mData.getJSONObject("favourites").put(userId, mine);
        }
        int index = favouriteIndex(mine, cwid);
        if (add && index < 0) {
            // times added stay distinct, so they can bound the pages
            mLastFavouriteTime = Math.max(System.currentTimeMillis(), mLastFavouriteTime + 1);
            mine.put(new JSONObject().put("cwid", cwid).put("time", mLastFavouriteTime));
        } else if (!add && index >= 0) {
            mine.remove(index);
        }
        return true;
    }

    /** The user's favourites, or null when the user has none yet. */
    private JSONArray favourites(String userId) throws JSONException {
        return mData.getJSONObject("favourites").optJSONArray(userId);
    }

    private static int favouriteIndex(JSONArray mine, String cwid) throws JSONException {
        for (int i = 0; mine != null && i < mine.length(); i++) {
            if (mine.getJSONObject(i).getString("cwid").equals(cwid)) {
                return i;
            }
        }
        return -1;
    }

    /** Newest first by key, only those older than the createTime parameter when it is given, at most pageSize. */
    private static List<JSONObject> page(List<JSONObject> items, String key, Map<String, String> p) {
        String createTime = p.get("createTime");
        long before = createTime == null ? Long.MAX_VALUE : Long.parseLong(createTime);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject item : items) {
            if (item.optLong(key) < before) {
                found.add(item);
            }
        }
        found.sort((lhs, rhs) -> Long.compare(rhs.optLong(key), lhs.optLong(key)));
        return found.subList(0, Math.min(found.size(), Integer.parseInt(p.get("pageSize"))));
    }

    private List<JSONObject> list(String key) throws JSONException {
        JSONArray array = mData.getJSONArray(key);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private JSONObject find(String key, String field, String value) throws JSONException {
        for (JSONObject item : list(key)) {
            if (item.getString(field).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** A solid PNG of that colour of data "thumbColors", or null for an unknown colour. */
    private byte[] thumb(String colour) throws IOException, JSONException {
        String hex = mData.getJSONObject("thumbColors").optString(colour, null);
        if (hex == null) {
            return null;
        }
        int rgb = Integer.parseInt(hex.substring(1), 16);
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The update package, a zip holding the version it stands for; null for another name. */
    private byte[] packageFile(String name) throws IOException, JSONException {
        JSONObject v = mData.getJSONObject("version");
        if (!name.equals(v.getString("fileName"))) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("assets/version.json"));
            zip.write(v.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(pair.substring(0, eq < 0 ? pair.length() : eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
