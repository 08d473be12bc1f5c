/*
 * Stand-in for the vendor's conferencing engine SDK (package com.anyv.engine), which no registry
 * serves: the audio processing switches of its voice engine. The stand-in has no audio path, so
 * it takes each setting and does nothing with it.
 */
package com.anyv.engine;

public class AnyvAudioEngine {
    public static int EnableAEC(boolean enable) {
        return 0;
    }

    public static int EnableAGC(boolean enable) {
        return 0;
    }

    public static int EnableANS(boolean enable) {
        return 0;
    }

    public static int EnableVAD(boolean enable) {
        return 0;
    }

    public static int SetAGCMode(int mode) {
        return 0;
    }

    public static int SetANSLevel(int level) {
        return 0;
    }
}
