/*
 * Each call first runs onPreCall on the caller's thread. It then packs every MageXmlRpc into a
 * [method, params] pair and runs the batch on a shared thread pool. The worker opens an XML-RPC
 * client to the shop URL and reuses the process-wide session id, logging in when there is none. It
 * then posts either the result array or the exception message back through a main-looper Handler.
 * A generation counter lets cancel discard replies to calls made before it. The session id is
 * static, so all helpers share one login.
 */
package com.talrilix.android.soap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talrilix.android.R;
import com.talrilix.android.utils.Utils;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends calls to the shop API as one multiCall, off the main thread, and hands the results back
 * on the main thread, one per call, in order. A call that failed holds its fault struct
 * {isFault, faultCode, faultMessage} in its place.
 */
public class ApiHelper {

    public interface OnApiCallback {
        void onPreCall();

        void onSuccess(Object[] result);

        void onError(String errorMessage);
    }

    /**
     * Shared by all helpers; a cached pool starts threads as needed, so concurrent batches do not
     * queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Written by login and read by every batch; null until the first login in this process.
     */
    private static String sessionId;

    private final Context mContext;
    private final OnApiCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each call captures the current value when it starts and delivers its reply only if the value
     * still matches.
     */
    private volatile int mGeneration = 0;

    public ApiHelper(Context context, OnApiCallback callback) {
        // The application context means the worker thread holds no reference to an activity.
        mContext = context.getApplicationContext();
        mCallback = callback;
    }

    public void call(final MageXmlRpc... calls) {
        mCallback.onPreCall();
        final int generation = mGeneration;
        final Object[] multi = new Object[calls.length];
        for (int i = 0; i < calls.length; i++) {
            Object[] params = calls[i].getParams();
            // A call with null params sends an empty array, so every entry is a two-element
            // [method, params] pair.
            multi[i] = new Object[]{calls[i].getMethod(), params == null ? new Object[0] : params};
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object[] results = null;
                String error = null;
                try {
                    results = multiCall(multi);
                } catch (Exception e) {
                    // Some exceptions carry no message; toString is used instead so onError never
                    // receives null.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final Object[] finalResults = results;
                final String finalError = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a call starts at generation 0, cancel raises it to 1, and the
                        // reply is dropped here.
                        if (generation != mGeneration) {
                            return;
                        }
                        if (finalError != null) {
                            mCallback.onError(finalError);
                        } else {
                            mCallback.onSuccess(finalResults);
                        }
                    }
                });
            }
        });
    }

    /**
     * Nothing that this helper has sent so far calls back any more.
     */
    public void cancel() {
        mGeneration++;
    }

    public static String getFaultMessage(Object result) {
        // Returns the fault message (empty when the struct has none) for a fault struct, or null
        // for an ordinary result, so callers check each slot of the result array against null.
        if (result instanceof Map && Boolean.TRUE.equals(((Map) result).get("isFault"))) {
            Object message = ((Map) result).get("faultMessage");
            return message == null ? "" : message.toString();
        }
        return null;
    }

    private Object[] multiCall(Object[] multi) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(Utils.getShopUrl(mContext) + "api/xmlrpc/"));
        // Timeouts are in milliseconds: 15 s to connect and 60 s for the reply.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(60000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);

        // Read once into a local, so a login by another helper during this batch does not change
        // the session it uses.
        String session = sessionId;
        boolean fresh = false;
        if (session == null) {
            session = login(client);
            fresh = true;
        }
        try {
            return (Object[]) client.execute("multiCall", new Object[]{session, multi});
        } catch (XmlRpcException e) {
            // A session that was just issued is not retried, so each batch logs in at most once.
            if (fresh) {
                throw e;
            }
            // the shop refused the session: log in again once and repeat
            session = login(client);
            // Any XmlRpcException leads to this single retry; a second failure propagates and
            // reaches onError.
            return (Object[]) client.execute("multiCall", new Object[]{session, multi});
        }
    }

    private String login(XmlRpcClient client) throws XmlRpcException {
        String session = client.execute("login", new Object[]{
                mContext.getString(R.string.shop_api_user), mContext.getString(R.string.shop_api_key)}).toString();
        // Stored for every later batch from any helper.
        sessionId = session;
        return session;
    }
}
