/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AuthCredInfoVector {
    private final List<AuthCredInfo> items = new ArrayList<AuthCredInfo>();

    public void add(AuthCredInfo info) {
        items.add(info);
    }

    public void clear() {
        items.clear();
    }

    public long size() {
        return items.size();
    }

    public AuthCredInfo get(int i) {
        return items.get(i);
    }
}
