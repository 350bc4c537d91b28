/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class TransportConfig {
    private long port;

    public void setPort(long port) {
        this.port = port;
    }

    public long getPort() {
        return port;
    }
}
