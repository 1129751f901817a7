package com.lantaro.core.utils.animation;

import com.lantaro.core.Binfo;

public class AnimUtils {

    /**
     * The duration, ten times slower while animations are being debugged.
     */
    public static long debbugable(long duration) {
        return Binfo.DEBUG_ANIMATIONS ? duration * 10 : duration;
    }
}
