/*
 * Stand-in for the vendor's conferencing engine SDK (package com.anyv.engine), which no registry
 * serves: the audio processing switches of its voice engine. The stand-in has no audio path, so
 * it checks and keeps the settings the app hands it.
 */
package com.anyv.engine;

public class AnyvAudioEngine {
    private static final int MAX_LEVEL = 3;

    private static boolean sAecOn;
    private static boolean sAgcOn;
    private static boolean sAnsOn;
    private static boolean sVadOn;
    private static int sAgcMode;
    private static int sAnsLevel;

    public static int EnableAEC(boolean enable) {
        sAecOn = enable;
        return 0;
    }

    public static int EnableAGC(boolean enable) {
        sAgcOn = enable;
        return 0;
    }

    public static int EnableANS(boolean enable) {
        sAnsOn = enable;
        return 0;
    }

    public static int EnableVAD(boolean enable) {
        sVadOn = enable;
        return 0;
    }

    /** Modes 0 to 3; any other value is refused with -1 and the mode in use stays. */
    public static int SetAGCMode(int mode) {
        if (mode < 0 || mode > MAX_LEVEL) {
            return -1;
        }
        sAgcMode = mode;
        return 0;
    }

    /** Levels 0 to 3; any other value is refused with -1 and the level in use stays. */
    public static int SetANSLevel(int level) {
        if (level < 0 || level > MAX_LEVEL) {
            return -1;
        }
        sAnsLevel = level;
        return 0;
    }
}
