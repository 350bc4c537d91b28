/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

/** Audio port stand-in: keeps its levels and the ports it transmits to. */
public class AudioMedia extends Media {
    private float rxLevel = 1.0f;
    private float txLevel = 1.0f;
    private final Set<AudioMedia> sinks = new HashSet<AudioMedia>();

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void adjustRxLevel(float level) throws Exception {
        rxLevel = level;
    }

    public void adjustTxLevel(float level) throws Exception {
        txLevel = level;
    }

    public float getRxLevel() throws Exception {
        return rxLevel;
    }

    public float getTxLevel() throws Exception {
        return txLevel;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
        // Only records the sink; pjsua2 connects the ports in its conference bridge so audio
        // flows.
        sinks.add(sink);
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
        sinks.remove(sink);
    }
}
