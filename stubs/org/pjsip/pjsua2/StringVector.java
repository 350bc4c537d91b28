/*
 * Small working replacement of pjsua2 (org.pjsip.pjsua2) written for this project: only the members its callers use.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
    private final List<String> items = new ArrayList<String>();

    public void add(String s) {
        items.add(s);
    }

    public void clear() {
        items.clear();
    }

    public long size() {
        return items.size();
    }

    public String get(int i) {
        return items.get(i);
    }

    /** Frees the vector: nothing is left in it. */
    public void delete() {
        items.clear();
    }
}
