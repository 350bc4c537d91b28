/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

/** Sound device stand-in: keeps the chosen devices and the device ports' levels. */
public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();
    private int captureDev = -1;
    private int playbackDev = -2;

    public AudioMedia getCaptureDevMedia() throws Exception {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() throws Exception {
        return playback;
    }

    public void setPlaybackDev(int dev) throws Exception {
        // Both setters only store the index here; pjsua2 opens the chosen sound device and throws
        // on an invalid one.
        playbackDev = dev;
    }

    public void setCaptureDev(int dev) throws Exception {
        captureDev = dev;
    }

    /** No sound device open (-3: none). */
    public void setNoDev() {
        captureDev = -3;
        playbackDev = -3;
    }

    public int getPlaybackDev() throws Exception {
        return playbackDev;
    }

    public int getCaptureDev() throws Exception {
        return captureDev;
    }
}
