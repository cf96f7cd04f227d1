package com.raldavel.cordova.ETCRechargePlugin;

import android.app.Activity;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, as Cordova does it: an activity, Cordova's own CordovaInterfaceImpl and
 * PluginManager with the plugin added as plugin.xml names it, and a web view that prints each
 * PluginResult as the web app receives it.
 */
public class WebAppHost {
    public static final String SERVICE = "ETCRechargePlugin";
    private final PluginManager pluginManager;
    private final Map<String, BlockingQueue<PluginResult>> results = new ConcurrentHashMap<>();
    private int nextId = 0;
    public String connectId;

    public WebAppHost() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only sendPluginResult is acted on. Every other web view call returns null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        String callbackId = (String) args[1];
                        System.out.println("[web app] " + callbackId + " " + PluginResult.StatusMessages[result.getStatus()]
                                + (result.getKeepCallback() ? " (keep) " : " ") + result.getMessage());
                        // Results are queued per callback id, so a kept callback collects each of
                        // its results in order.
                        queue(callbackId).add(result);
                    }
                    return null;
                });
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), Collections.emptyList());
        pluginManager.addService(SERVICE, "com.raldavel.cordova.ETCRechargePlugin.ETCRechargePlugin");
    }

    private BlockingQueue<PluginResult> queue(String callbackId) {
        // computeIfAbsent lets the sending thread and the waiting caller share one queue,
        // whichever comes first.
        return results.computeIfAbsent(callbackId, id -> new LinkedBlockingQueue<>());
    }

    /**
     * cordova.exec(ok, fail, "ETCRechargePlugin", action, args); returns the callback's id.
     */
    public String exec(String action, Object... args) {
        // Ids are the service name plus a running count, e.g. ETCRechargePlugin1 for the first
        // call.
        String callbackId = SERVICE + (++nextId);
        // Connect's id is remembered because the reader's replies to later commands all arrive on
        // it.
        if (action.equals("connect")) connectId = callbackId;
        // The arguments go over as a JSON array string, as cordova.exec passes them.
        pluginManager.exec(SERVICE, action, callbackId, new JSONArray(Arrays.asList(args)).toString());
        return callbackId;
    }

    /**
     * The next result on a callback, waiting up to ten seconds for it.
     */
    public PluginResult next(String callbackId) throws InterruptedException {
        PluginResult result = queue(callbackId).poll(10, TimeUnit.SECONDS);
        if (result == null) throw new AssertionError("no answer on " + callbackId);
        return result;
    }

    /**
     * Runs a command: its own callback answers once the frames are out, and the reply arrives on
     * connect's callback.
     */
    public JSONObject command(String action, Object... args) throws Exception {
        // The command's own callback answers once its frames are written. Anything other than OK
        // means it never reached the reader.
        PluginResult sent = next(exec(action, args));
        if (sent.getStatus() != PluginResult.Status.OK.ordinal()) throw new AssertionError(sent.getStrMessage());
        // The reader's reply is taken next from connect's callback, so replies must come one per
        // command.
        return new JSONObject(next(connectId).getStrMessage());
    }
}
