/*
 * Holds process-wide state for the app: a singleton reference set in onCreate, static flags for
 * foreground, registration and call status, and SIP call, account and network fields that other
 * screens read and write through plain getters and setters. On start it reads the base URL, stores
 * it in the appsettings preferences and builds a Retrofit client whose HTTPS connections trust the
 * CA certificate bundled as a raw resource. It also installs a crash handler that reports uncaught
 * exceptions to Firebase along with the stored opcode before passing them on, and it creates the
 * SIP bootstrap object.
 */
package com.caldevan.ks;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.caldevan.R;
import com.caldevan.ks.Utililties.LoadingDialogHelper;
import com.caldevan.ks.sip.AccountInfo;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.ks.sip.SipCall;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;

import org.pjsip.pjsua2.CallOpParam;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class App_Sip_On extends Application {
    /**
     * Assigned in onCreate, so once the framework has created the application, getInstance returns
     * that running object.
     */
    private static App_Sip_On instance;
    private String userOpcode = "";
    private SharedPreferences prefs = null;
    /**
     * Static, so the instance setter and getter below share one helper with every other reference
     * to this class.
     */
    public static LoadingDialogHelper loadingDialogHelper;

    public static boolean isAppInForeground = false;
    public static boolean isRegistered = false;
    public static boolean isCallConnected = false;
    /**
     * Static as well; setProgressDialog writes it through this, and the change is visible
     * everywhere.
     */
    public static Dialog progressDialog = null;
    public boolean hasPendingCall;
    public SipCall sipCall = null;
    public CallOpParam callParam;
    public int retryCount = 0;
    /**
     * Set true by ConnectivityReceiver on a mobile-to-Wi-Fi change or when the network drops, and
     * cleared once a listener has been told about the change.
     */
    public Boolean networkSwitched = false;
    /**
     * -1 means no type recorded yet; ConnectivityReceiver stores a ConnectivityManager type
     * constant here on its first connected broadcast.
     */
    public int networkType = -1;
    private static SharedPreferences appSettings;
    private String sipDomain;
    private AccountInfo sipConfig;
    private Retrofit retrofit;
    private boolean reRegisterNeeded;
    private String sipUser;
    private String gradientStartColor, gradientEndColor, footerColor, tabNormalColor, tabSelectedColor,
            tabContentColor, headerTextColor, headerColor;

    /**
     * Synchronized so two threads that call this before onCreate cannot each create an object.
     */
    public static synchronized App_Sip_On getInstance() {
        if (instance == null)
            instance = new App_Sip_On();
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance, which ConnectivityReceiver.isNetworkConnected uses,
        // returns this running application.
        instance = this;
        appSettings = getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        // Reads the caldevan.baseUrl system property and falls back to a built-in default;
        // saveBaseUrl persists it and builds Retrofit, so getRetrofit is non-null once onCreate
        // returns.
        saveBaseUrl(this, System.getProperty("caldevan.baseUrl", "https://app.example/ahs/webservices/"));
        // Read once here, and the crash handler below logs this value with every report.
        userOpcode = appSettings.getString("opcode", "");

        // Firebase has to be initialized before the handler below can log and report through it.
        FirebaseApp.initializeApp(this);
        // The previous handler is captured and called after reporting; without that chaining the
        // platform's usual handling of the crash would not run.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                FirebaseCrash.log("User Opcode:" + userOpcode);
                FirebaseCrash.report(e);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
        new AppBootstrap();
    }

    public static boolean isAppInForeground() {
        return isAppInForeground;
    }

    /**
     * Builds a TLS context whose trust manager accepts only server chains that lead to the single
     * certificate in R.raw.ca, instead of the system CA set. It throws if the resource is not a
     * valid X.509 certificate, and try-with-resources closes the stream either way.
     */
    protected static SSLContext createSslContext(Context context)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Loading CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ca;
        try (InputStream caInput = context.getResources().openRawResource(R.raw.ca)) {
            ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        }

        // Creating a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) initializes an empty key store; setCertificateEntry throws
        // KeyStoreException on a store that was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Creating a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Creating an SSLSocketFactory that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is presented during the handshake.
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        return sslContext;
    }

    /**
     * Returns an empty string for null or the text "null" in any case; otherwise it returns the
     * UTF-8 text of the decoded bytes, so "aGk=" gives "hi". Base64.decode throws
     * IllegalArgumentException on bad input, and that exception reaches the caller.
     */
    public static String decodeBase64(String code) {
        String answerFinal = "";
        if (code != null && !code.equalsIgnoreCase("null")) {
            byte[] data = Base64.decode(code, Base64.DEFAULT);
            try {
                answerFinal = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return answerFinal;
    }

    public static boolean isRegistered() {
        return isRegistered;
    }

    public static boolean isCallConnected() {
        return isCallConnected;
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null.
     */
    public Boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setProgressDialog(Dialog dialog) {
        this.progressDialog = dialog;
    }

    /**
     * If building the custom SSL context fails, the exception is only printed and the client keeps
     * OkHttp's default socket factory, so a Retrofit instance is still built and stored.
     */
    public void initRetrofit(Context context, String baseUrl) {
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl);
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        try {
            clientBuilder.sslSocketFactory(createSslContext(context).getSocketFactory());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        // The Gson converter lets service interfaces take and return plain objects that are sent
        // and received as JSON.
        retrofit = builder.client(clientBuilder.build()).addConverterFactory(GsonConverterFactory.create()).build();
        setRetrofit(retrofit);
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        // Stored in a static field of ConnectivityReceiver, so only the most recent listener gets
        // callbacks, and passing null stops them.
        ConnectivityReceiver.listener = listener;
    }

    public void setLoadingDialogHelper(LoadingDialogHelper loadingDialogHelper) {
        this.loadingDialogHelper = loadingDialogHelper;
    }

    public void setSipCall(SipCall sipCall) {
        this.sipCall = sipCall;
    }

    public void setSipConfig(AccountInfo sipConfig) {
        this.sipConfig = sipConfig;
    }

    public void setNetworkSwitched(Boolean networkSwitched) {
        this.networkSwitched = networkSwitched;
    }

    public void setSipDomain(String domainName) {
        this.sipDomain = domainName;
    }

    public void setCallParam(CallOpParam callParam) {
        this.callParam = callParam;
    }

    public void setRetrofit(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    public void setReRegisterNeeded(boolean reRegisterNeeded) {
        this.reRegisterNeeded = reRegisterNeeded;
    }

    public void saveBaseUrl(Context context, String baseUrl) {
        // Writes to the same appsettings file that onCreate reads the opcode from, so the URL and
        // the opcode share one store.
        prefs = context.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editObj = prefs.edit();
        editObj.putString("url", baseUrl);
        // commit writes synchronously, so the value is on disk before the client is rebuilt for
        // it.
        editObj.commit();

        // Every URL change rebuilds the client and replaces the Retrofit instance that earlier
        // callers may still hold.
        initRetrofit(context, baseUrl);
    }

    public void setSipUser(String sipUser) {
        this.sipUser = sipUser;
    }

    public void setHasPendingCall(boolean isPendingCall) {
        this.hasPendingCall = isPendingCall;
    }

    //-----------GET Methods----------------
    public LoadingDialogHelper getLoadingDialogHelper() {
        return loadingDialogHelper;
    }

    public boolean isReRegisterNeeded() {
        return reRegisterNeeded;
    }

    public AccountInfo getSipConfig() {
        return sipConfig;
    }

    public boolean hasPendingCall() {
        return hasPendingCall;
    }

    public CallOpParam getCallParam() {
        return callParam;
    }

    public SipCall getSipCall() {
        return sipCall;
    }

    public Dialog getProgressDialog() {
        return progressDialog;
    }

    public Boolean getNetworkSwitched() {
        return networkSwitched;
    }

    public int getNetworkType() {
        return networkType;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    //-----------Theme colours (the tabbed screen of the other versions)----------------
    public void setGradientColors(String startColor, String endColor) {
        // These colour setters and getters only store and return the strings they are given;
        // nothing here parses or checks them.
        this.gradientStartColor = startColor;
        this.gradientEndColor = endColor;
    }

    public void setFooterColor(String footerColor) {
        this.footerColor = footerColor;
    }

    public void setTabNormalColor(String tabNormalColor) {
        this.tabNormalColor = tabNormalColor;
    }

    public void setTabSelectedColor(String tabSelectedColor) {
        this.tabSelectedColor = tabSelectedColor;
    }

    public void setTabContentColor(String tabContentColor) {
        this.tabContentColor = tabContentColor;
    }

    public void setHeaderTextColor(String headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    public void setHeaderColor(String headerColor) {
        this.headerColor = headerColor;
    }

    public String getTabNormalColor() {
        return tabNormalColor;
    }

    public String getTabSelectedColor() {
        return tabSelectedColor;
    }
}
