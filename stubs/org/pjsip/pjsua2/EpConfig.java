/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class EpConfig {
    private final UaConfig uaConfig = new UaConfig();
    private final LogConfig logConfig = new LogConfig();
    private final MediaConfig medConfig = new MediaConfig();

    public UaConfig getUaConfig() {
        return uaConfig;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public MediaConfig getMedConfig() {
        return medConfig;
    }
}
