/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private final String scheme;
    private final String realm;
    private final String username;
    private final int dataType;
    private final String data;

    /** dataType 0: data is the plain password. */
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        // Unlike pjsip, dataType is never read: data always serves as the plain password.
        this.dataType = dataType;
        this.data = data;
    }

    public String getRealm() {
        return realm;
    }

    public String getUsername() {
        return username;
    }

    public String getData() {
        return data;
    }
}
