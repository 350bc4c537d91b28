/*
 * Shadows android.graphics.Interpolator in plain Java. setKeyFrame records each key frame's time
 * and values by index. timeToValues walks the frames in index order, finds the first one later
 * than the asked time, and blends linearly from the frame before it. Before the first frame it
 * gives the first frame's values with FREEZE_START, after the last frame the last frame's values
 * with FREEZE_END, and with no frames it answers NORMAL and leaves the values untouched.
 */
package com.caldevan.start;

import android.graphics.Interpolator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.TreeMap;

/**
 * The phone's key-frame Interpolator, whose natives Robolectric lacks: it answered NORMAL for
 * every time, so a list's scroll bars (View's ScrollabilityCache) faded without end, asked for a
 * new frame each frame and a wait never returned. Values go linearly from key frame to key frame;
 * past the last one the fade is over (FREEZE_END). Named in robolectric.properties.
 */
@Implements(Interpolator.class)
public class InterpolatorOnPhone {

    /** Key frames by index: their time, then their values. */
    private final TreeMap<Integer, Integer> times = new TreeMap<>();
    /**
     * Values are cloned on entry, so a caller that reuses its array can't change a stored frame.
     */
    private final TreeMap<Integer, float[]> frames = new TreeMap<>();

    @Implementation
    protected void setKeyFrame(int index, int msec, float[] values, float[] blend) {
        times.put(index, msec);
        frames.put(index, values.clone());
    }

    @Implementation
    protected Interpolator.Result timeToValues(int msec, float[] values) {
        if (times.isEmpty()) {
            return Interpolator.Result.NORMAL;
        }
        Integer before = null;
        // Frames are visited by index, so times must rise with index for the first later frame to
        // bracket msec.
        for (Integer index : times.keySet()) {
            if (times.get(index) > msec) {
                if (before == null) {
                    copy(frames.get(index), values);
                    return Interpolator.Result.FREEZE_START;
                }
                float[] from = frames.get(before);
                float[] to = frames.get(index);
                int start = times.get(before);
                // The frame before starts at or before msec and this one starts after it, so the
                // divisor is always positive. Example: frames at 0 ms (value 0) and 200 ms (value
                // 1) with msec 50 give part 0.25 and value 0.25.
                float part = (msec - start) / (float) (times.get(index) - start);
                for (int i = 0; i < values.length && i < from.length; i++) {
                    values[i] = from[i] + (to[i] - from[i]) * part;
                }
                return Interpolator.Result.NORMAL;
            }
            before = index;
        }
        copy(frames.get(before), values);
        return Interpolator.Result.FREEZE_END;
    }

    private static void copy(float[] from, float[] to) {
        System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
    }
}
