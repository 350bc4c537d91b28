/*
 * Wraps one pjsua2 call. onCallState forwards every state change to the listener held by
 * AppBootstrap's SipManager. onCallMediaState waits until the call has an audio stream and then
 * connects that stream both ways with the endpoint's sound devices. getAudioMedia finds the stream
 * by scanning the call's media list.
 */
package com.caldevan.ks.sip;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;

/**
 * A call on the account. State changes go to the SipManager's listener; once the call has audio,
 * its media is connected to the sound devices.
 */
public class SipCall extends Call {

    public SipCall(Account account, int callId) {
        super(account, callId);
    }

    /**
     * The call's audio stream, or null while it has none.
     */
    public AudioMedia getAudioMedia() {
        // Returns the first audio entry, using the same index in the info's media list that
        // getMedia takes; any library error is printed and gives null.
        try {
            CallInfo info = getInfo();
            CallMediaInfoVector media = info.getMedia();
            for (int i = 0; i < media.size(); i++) {
                if (media.get(i).getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) {
                    return AudioMedia.typecastFromMedia(getMedia(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // The listener is read on every event, so one set later through setListener is used; with
        // no listener the change is dropped.
        SipListener listener = AppBootstrap.getInstance().getSipManager().listener;
        if (listener != null) {
            listener.onCallChanged(this);
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        AudioMedia audioMedia = getAudioMedia();
        // Nothing is connected until the call reports audio and the endpoint exists.
        if (audioMedia == null || SipManager.endpoint == null) {
            return;
        }
        try {
            AudDevManager devices = SipManager.endpoint.audDevManager();
            // Remote audio goes to the playback device, then the capture device feeds the call;
            // both links are needed for two-way speech.
            audioMedia.startTransmit(devices.getPlaybackDevMedia());
            devices.getCaptureDevMedia().startTransmit(audioMedia);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
