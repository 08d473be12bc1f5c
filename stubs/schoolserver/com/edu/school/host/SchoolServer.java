/*
 * A small working stand-in for the school's course server that the app's LoginHelper talks to
 * (and AnyvUpdateManager's update check). The real server can't be had; this one listens on
 * 127.0.0.1 only and does the work on the data of stubs/schoolserver/school-data.json
 * (-Dschool.data=FILE for another file), kept in memory while it runs.
 *
 * API calls: http://127.0.0.1:PORT/anyvschool/services/course/NAME.json?code=YOUR_SERVICE_CODE&...
 * (parameters in the query, or a form body; a wrong or missing code gives HTTP 403):
 *   login.json           POST JSON {productId, userId, userPassword = MD5 hex of the password}
 *                        -> {"returnCode":0,"dataRecord":{"userDisplayName","userType"}}, 2 unknown user,
 *                           3 wrong password, 1 unreadable request
 *   query.json           cwtype, pageSize, [createTime] -> {"cwinfos":[{cwid,cwname,createTime,tname,csname,
 *                        grade,picurl}]} that type, newest first, only older than createTime when given
 *   play.json            cwid -> {"videosrc":[{"url"}]} (empty for an unknown cwid)
 *   showLiveList.json    liveStatus (3 all, or 0/1/2 one state) -> {"liveRoomlist":[{ltid,livename,grade,
 *                        starttime,endtime,status}]}, status from the current time: 0 not started, 1 on air,
 *                        2 ended; newest start first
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
 *   /files/NAME          the update package named by data "version.fileName" (a small zip built from the
 *                        version data, standing in for the APK)
 * In the data, "${host}" and "${port}" in URLs and srvAddr stand for this server's own address.
 * Live classes give their times as minutes from the server's start (startMinutes/endMinutes); they are turned
 * into starttime/endtime in milliseconds when the data is loaded. Favourites live in data "favourites":
 * {userId: [{cwid, time}]}.
 *
 * Run: java -cp <classes>:<org.json> com.edu.school.host.SchoolServer [PORT]  (or -Dschool.port, default 9090)
 */
package com.edu.school.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolServer {
    public static final String HOST = "127.0.0.1";
    private static final String API = "/anyvschool/services/course/";
    private static final String DATA_FILE = "stubs/schoolserver/school-data.json";
    private static final int DEFAULT_PORT = 9090;
    private static final int THUMB_W = 160;
    private static final int THUMB_H = 90;

    private final int mRequestedPort;
    private final JSONObject mData;
    private final Map<String, byte[]> mThumbs = new HashMap<String, byte[]>();
    private HttpServer mServer;
    private long mLastFavouriteTime;

    /** An answer other than 200, with its HTTP status. */
    private static class HttpError extends Exception {
        final int mStatus;

        HttpError(int status, String msg) {
            super(msg);
            mStatus = status;
        }
    }

    public SchoolServer(int port) {
        mRequestedPort = port;
        mData = loadData();
        long now = System.currentTimeMillis();
        try {
            JSONArray lives = mData.getJSONArray("lives");
            for (int i = 0; i < lives.length(); i++) {
                JSONObject live = lives.getJSONObject(i);
                if (!live.has("starttime")) {
                    live.put("starttime", now + live.getLong("startMinutes") * 60000L);
                    live.put("endtime", now + live.getLong("endMinutes") * 60000L);
                }
            }
            if (!mData.has("favourites")) {
                mData.put("favourites", new JSONObject());
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad school data", e);
        }
    }

    private static JSONObject loadData() {
        File file = new File(System.getProperty("school.data", DATA_FILE));
        try {
            byte[] bytes;
            if (file.isFile()) {
                bytes = Files.readAllBytes(file.toPath());
            } else {
                // the build also copies the data file onto the test class path
                InputStream in = SchoolServer.class.getResourceAsStream("/school-data.json");
                if (in == null) {
                    throw new IllegalStateException("school data not found: " + file.getAbsolutePath());
                }
                try {
                    bytes = in.readAllBytes();
                } finally {
                    in.close();
                }
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException("bad school data " + file, e);
        } catch (IOException e) {
            throw new IllegalStateException("can't read school data " + file, e);
        }
    }

    public synchronized void start() {
        if (mServer != null) {
            return;
        }
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), mRequestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("can't listen on " + HOST + ":" + mRequestedPort, e);
        }
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public int getPort() {
        return mServer == null ? mRequestedPort : mServer.getAddress().getPort();
    }

    /** The live data the server answers from; changes take effect on the next request. */
    public JSONObject getData() {
        return mData;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("school.port", DEFAULT_PORT);
        SchoolServer server = new SchoolServer(port);
        server.start();
        System.out.println("School server at http://" + HOST + ":" + server.getPort() + API
                + " (data " + new File(System.getProperty("school.data", DATA_FILE)).getAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith(API)) {
                Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                }
                JSONObject reply;
                synchronized (mData) {
                    if (!mData.optString("serviceCode").equals(params.get("code"))) {
                        throw new HttpError(403, "bad service code");
                    }
                    reply = call(path.substring(API.length()), exchange.getRequestMethod(), params, body);
                }
                send(exchange, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/thumbs/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", thumb(path.substring(8, path.length() - 4)));
            } else if (path.startsWith("/files/")) {
                send(exchange, 200, "application/vnd.android.package-archive", packageFile(path.substring(7)));
            } else {
                throw new HttpError(404, "no such path");
            }
        } catch (HttpError e) {
            send(exchange, e.mStatus, "text/plain;charset=UTF-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // a bad number or missing parameter in the request
            send(exchange, 400, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JSONObject call(String name, String method, Map<String, String> p, byte[] body) throws HttpError, JSONException {
        if ("login.json".equals(name)) {
            if (!"POST".equals(method)) {
                throw new HttpError(405, "login takes POST");
            }
            return login(new String(body, StandardCharsets.UTF_8));
        } else if ("query.json".equals(name)) {
            return query(Integer.parseInt(p.get("cwtype")), pageSize(p), bound(p));
        } else if ("play.json".equals(name)) {
            JSONObject cw = courseware(p.get("cwid"));
            JSONArray list = new JSONArray();
            JSONArray videos = cw == null ? new JSONArray() : cw.getJSONArray("videos");
            for (int i = 0; i < videos.length(); i++) {
                list.put(new JSONObject().put("url", expand(videos.getString(i))));
            }
            return new JSONObject().put("videosrc", list);
        } else if ("showLiveList.json".equals(name)) {
            return liveList(p.containsKey("liveStatus") ? Integer.parseInt(p.get("liveStatus")) : 3);
        } else if ("showLiveUrlList.json".equals(name)) {
            return liveUrls(p.get("ltid"));
        } else if ("showClassroomList.json".equals(name)) {
            return classrooms(p.get("scid"), p.get("userId"));
        } else if ("collect.json".equals(name)) {
            return new JSONObject().put("success",
                    collect(p.get("userId"), p.get("cwid"), Boolean.parseBoolean(p.get("isCollect"))));
        } else if ("ifCollect.json".equals(name)) {
            return new JSONObject().put("ifCollect", favouriteIndex(p.get("userId"), p.get("cwid")) >= 0);
        } else if ("collectList.json".equals(name)) {
            return collectList(p.get("userId"), pageSize(p), bound(p));
        } else if ("version.json".equals(name)) {
            JSONObject v = mData.getJSONObject("version");
            return new JSONObject().put("versionCode", v.getInt("versionCode"))
                    .put("versionName", v.getString("versionName"))
                    .put("notes", v.getString("notes"))
                    .put("fileName", v.getString("fileName"))
                    .put("url", "http://" + HOST + ":" + getPort() + "/files/" + encode(v.getString("fileName")));
        }
        throw new HttpError(404, "no such service: " + name);
    }

    private JSONObject login(String body) throws JSONException {
        JSONObject reply = new JSONObject();
        String userId;
        String password;
        try {
            JSONObject req = new JSONObject(body);
            userId = req.getString("userId");
            password = req.getString("userPassword");
        } catch (JSONException e) {
            return reply.put("returnCode", 1);
        }
        JSONObject user = user(userId);
        if (user == null) {
            reply.put("returnCode", 2);
        } else if (!md5(user.getString("password")).equalsIgnoreCase(password)) {
            reply.put("returnCode", 3);
        } else {
            reply.put("returnCode", 0);
            reply.put("dataRecord", new JSONObject()
                    .put("userDisplayName", user.getString("userDisplayName"))
                    .put("userType", user.getString("userType")));
        }
        return reply;
    }

    private JSONObject query(int cwtype, int pageSize, long before) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray all = mData.getJSONArray("coursewares");
        for (int i = 0; i < all.length(); i++) {
            JSONObject cw = all.getJSONObject(i);
            if (cw.getInt("cwtype") == cwtype && cw.getLong("createTime") < before) {
                found.add(cw);
            }
        }
        sortNewestFirst(found, "createTime");
        JSONArray page = new JSONArray();
        for (int i = 0; i < found.size() && i < pageSize; i++) {
            JSONObject cw = found.get(i);
            page.put(new JSONObject().put("cwid", cw.getString("cwid"))
                    .put("cwname", cw.getString("cwname"))
                    .put("createTime", cw.getLong("createTime"))
                    .put("tname", cw.getString("tname"))
                    .put("csname", cw.getString("csname"))
                    .put("grade", cw.getString("grade"))
                    .put("picurl", expand(cw.getString("picurl"))));
        }
        return new JSONObject().put("cwinfos", page);
    }

    /** 0 not started, 1 on air, 2 ended. */
    private static int liveStatus(JSONObject live, long now) throws JSONException {
        if (now < live.getLong("starttime")) {
            return 0;
        }
        return now < live.getLong("endtime") ? 1 : 2;
    }

    private JSONObject liveList(int wanted) throws JSONException {
        long now = System.currentTimeMillis();
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray lives = mData.getJSONArray("lives");
        for (int i = 0; i < lives.length(); i++) {
            JSONObject live = lives.getJSONObject(i);
            if (wanted == 3 || liveStatus(live, now) == wanted) {
                found.add(live);
            }
        }
        sortNewestFirst(found, "starttime");
        JSONArray list = new JSONArray();
        for (JSONObject live : found) {
            list.put(new JSONObject().put("ltid", live.getString("ltid"))
                    .put("livename", live.getString("livename"))
                    .put("grade", live.getString("grade"))
                    .put("starttime", live.getLong("starttime"))
                    .put("endtime", live.getLong("endtime"))
                    .put("status", liveStatus(live, now)));
        }
        return new JSONObject().put("liveRoomlist", list);
    }

    private JSONObject liveUrls(String ltid) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject live = find(mData.getJSONArray("lives"), "ltid", ltid);
        if (live != null && liveStatus(live, System.currentTimeMillis()) == 1) {
            JSONArray streams = live.getJSONArray("streams");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                list.put(new JSONObject().put("liveurl", expand(s.getString("liveurl"))).put("vpid", s.getString("vpid")));
            }
        }
        return new JSONObject().put("liveUrlList", list);
    }

    private JSONObject classrooms(String scid, String userId) throws JSONException {
        JSONArray result = new JSONArray();
        JSONObject user = user(userId);
        JSONArray groups = mData.getJSONArray("classrooms");
        for (int i = 0; user != null && i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (!group.getString("scid").equals(scid)) {
                continue;
            }
            JSONArray rooms = new JSONArray();
            JSONArray src = group.getJSONArray("roomInfoList");
            for (int r = 0; r < src.length(); r++) {
                JSONObject room = new JSONObject(src.getJSONObject(r).toString());
                room.put("userRight", user.getInt("userRight"));
                room.put("srvAddr", expand(room.getString("srvAddr")));
                room.put("roomRouterAddr", expand(room.getString("roomRouterAddr")));
                rooms.put(room);
            }
            result.put(new JSONObject().put("frontUserID", user.getInt("frontUserId")).put("roomInfoList", rooms));
        }
        return new JSONObject().put("classRoomListResult", result);
    }

    private boolean collect(String userId, String cwid, boolean add) throws JSONException {
        if (user(userId) == null || courseware(cwid) == null) {
            return false;
        }
        JSONObject all = mData.getJSONObject("favourites");
        if (!all.has(userId)) {
            all.put(userId, new JSONArray());
        }
        JSONArray mine = all.getJSONArray(userId);
        int index = favouriteIndex(userId, cwid);
        if (add && index < 0) {
            // times added stay distinct, so they can bound the pages
            long time = Math.max(System.currentTimeMillis(), mLastFavouriteTime + 1);
            mLastFavouriteTime = time;
            mine.put(new JSONObject().put("cwid", cwid).put("time", time));
        } else if (!add && index >= 0) {
            mine.remove(index);
        }
        return true;
    }

    private int favouriteIndex(String userId, String cwid) throws JSONException {
        JSONArray mine = mData.getJSONObject("favourites").optJSONArray(userId == null ? "" : userId);
        for (int i = 0; mine != null && i < mine.length(); i++) {
            if (mine.getJSONObject(i).getString("cwid").equals(cwid)) {
                return i;
            }
        }
        return -1;
    }

    private JSONObject collectList(String userId, int pageSize, long before) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray mine = mData.getJSONObject("favourites").optJSONArray(userId == null ? "" : userId);
        for (int i = 0; mine != null && i < mine.length(); i++) {
            JSONObject fav = mine.getJSONObject(i);
            if (fav.getLong("time") < before && courseware(fav.getString("cwid")) != null) {
                found.add(fav);
            }
        }
        sortNewestFirst(found, "time");
        JSONArray page = new JSONArray();
        for (int i = 0; i < found.size() && i < pageSize; i++) {
            JSONObject cw = courseware(found.get(i).getString("cwid"));
            page.put(new JSONObject().put("cwid", cw.getString("cwid"))
                    .put("cwname", cw.getString("cwname"))
                    .put("picurl", expand(cw.getString("picurl")))
                    .put("createTime", found.get(i).getLong("time")));
        }
        return new JSONObject().put("cwinfos", page);
    }

    private JSONObject user(String userId) throws JSONException {
        return find(mData.getJSONArray("users"), "userId", userId);
    }

    private JSONObject courseware(String cwid) throws JSONException {
        return find(mData.getJSONArray("coursewares"), "cwid", cwid);
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static void sortNewestFirst(List<JSONObject> list, final String key) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                return Long.compare(rhs.optLong(key), lhs.optLong(key));
            }
        });
    }

    private static int pageSize(Map<String, String> p) {
        int size = p.containsKey("pageSize") ? Integer.parseInt(p.get("pageSize")) : 20;
        if (size <= 0) {
            throw new IllegalArgumentException("pageSize " + size);
        }
        return size;
    }

    /** Only items older than the createTime parameter, when it is given. */
    private static long bound(Map<String, String> p) {
        String t = p.get("createTime");
        return t == null || t.isEmpty() ? Long.MAX_VALUE : Long.parseLong(t);
    }

    private String expand(String s) {
        return s.replace("${host}", HOST).replace("${port}", String.valueOf(getPort()));
    }

    private byte[] thumb(String colour) throws HttpError, JSONException {
        synchronized (mThumbs) {
            byte[] png = mThumbs.get(colour);
            if (png == null) {
                String hex;
                synchronized (mData) {
                    hex = mData.getJSONObject("thumbColors").optString(colour, null);
                }
                if (hex == null) {
                    throw new HttpError(404, "no thumbnail " + colour);
                }
                png = solidPng(Integer.parseInt(hex.substring(1), 16), THUMB_W, THUMB_H);
                mThumbs.put(colour, png);
            }
            return png;
        }
    }

    /** An RGB PNG of one colour. */
    private static byte[] solidPng(int rgb, int w, int h) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(pixels, new Deflater(Deflater.BEST_COMPRESSION));
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[] {8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", pixels.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** The update package: a zip holding the version it stands for. */
    private byte[] packageFile(String rawName) throws HttpError, IOException, JSONException {
        JSONObject v;
        synchronized (mData) {
            v = new JSONObject(mData.getJSONObject("version").toString());
        }
        String name = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
        if (!name.equals(v.getString("fileName"))) {
            throw new HttpError(404, "no file " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("assets/version.json"));
        zip.write(v.toString().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
