package com.caldevan.ks.Utililties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name. The server is still checked against the CA in res/raw/ca
 * (App_Sip_On.createSslContext).
 */
public class AllowAllHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
