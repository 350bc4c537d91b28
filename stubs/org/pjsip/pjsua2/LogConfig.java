/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class LogConfig {
    private long level = 5;
    private long consoleLevel = 4;

    public void setLevel(long level) {
        this.level = level;
    }

    public void setConsoleLevel(long consoleLevel) {
        this.consoleLevel = consoleLevel;
    }
}
