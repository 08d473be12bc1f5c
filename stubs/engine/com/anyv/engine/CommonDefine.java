/*
 * Stand-in for the vendor's conferencing engine SDK (package com.anyv.engine), which no registry
 * serves: its shared constants, the broadcast actions and extras it reports events with, and the
 * error codes its room login answers with (ErrorString maps them).
 */
package com.anyv.engine;

public class CommonDefine {
    public static final int CAP_DEV_BACK = 0;
    public static final int CAP_DEV_FRONT = 1;

    public static final int VIDEO_CODEC_VPX = 1;

    public static final int AUDIO_FEC_LOW = 1;

    public static final int MEDIA_TYPE_AUDIO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_OP_ADD = 1;
    public static final int MEDIA_OP_REMOVE = 3;
    public static final int MEDIA_STATE_OFF = 0;
    public static final int MEDIA_STATE_ON = 2;

    public static final int TERMINAL_PC = 1;
    public static final int TERMINAL_MOBILE = 3;

    public static final int ERR_FAIL_CONNECT = 4100;
    public static final int ERR_ROOM_OVERFLOW = 8451;

    public static final String ACTION_FRONT_LOGIN = "anyv.broadcast.action.front_login";
    public static final String ACTION_ROOM_LOGIN = "anyv.broadcast.action.room_login";
    public static final String ACTION_USER_ENTER = "anyv.broadcast.action.user_enter";
    public static final String ACTION_AV_INFO = "anyv.broadcast.action.av_info";
    public static final String ACTION_AUDIO_STATE = "anyv.broadcast.action.audio_state";
    public static final String ACTION_VIDEO_STATE = "anyv.broadcast.action.video_state";

    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_USER_INFO = "user_info";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_MEDIA_INFO = "media_info";
    public static final String EXTRA_MEDIA_ID = "media_id";
    public static final String EXTRA_STATE = "state";
}
