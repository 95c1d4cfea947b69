package com.tordenix.rum.android.sdk.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.core.model.network.NetStatusBean;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports each call's NetStatusBean: it keeps the bean under its resource id and writes it, with
 * the id, to the log as one JSON line, until remove drops it.
 */
public class NetStatusReporter {
    public static final String TAG = "NetStatusReporter";

    public static class Holder {
        public static final NetStatusReporter INSTANCE = new NetStatusReporter();
    }

    private final ConcurrentHashMap<String, NetStatusBean> beans = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    public void report(String resourceId, NetStatusBean bean) {
        beans.put(resourceId, bean);
        JsonObject json = gson.toJsonTree(bean).getAsJsonObject();
        json.addProperty("resourceId", resourceId);
        Logger.info(TAG, json.toString());
    }

    public void remove(String resourceId) {
        beans.remove(resourceId);
    }
}
