/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

/** Media of a call or a sound device; RTP and sound are a device here: nothing is played or sent. */
public class Media {
}
