/*
 * Finds one named DNS-SD service of type _socket._tcp on the local network and resolves it to a
 * host address and port for the caller. discoverService records a Holder under the name in
 * matchNameMap and starts a discovery. That discovery's NsdDiscoveryListener filters found
 * services by type and name, then hands a match to resolveService. Resolution reports through
 * NsdResolveListener, which calls onSuccess or onFailed and then stops that discovery. Stopping
 * moves the entry into deleteNameMap until the platform answers the stop, and a name still in
 * matchNameMap is refused by discoverService.
 */
package com.cyrevel.apollo.servicesdiscover.mdns.client;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import com.cyrevel.apollo.servicesdiscover.com.ComData;
import com.cyrevel.apollo.utils.LogUtils;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NSD客户端
 */

public class NsdClientManager {

    private static final String TAG = NsdClientManager.class.getSimpleName();
    /**
     * Running discoveries, keyed by the exact service name passed in. A key here makes
     * discoverService refuse that name, and each entry's NsdDiscoveryListener is the object
     * stopServiceDiscovery needs.
     */
    private ConcurrentHashMap<String, Holder> matchNameMap = new ConcurrentHashMap<>();
    //储存将要停止的任务，因为停止服务是一个异步过程
    private ConcurrentHashMap<String, Holder> deleteNameMap = new ConcurrentHashMap<>();
    /**
     * Set once in the constructor and used for every discovery, resolve and stop call below.
     */
    private NsdManager nsdManager = null;

    /**
     * 发现服务结果的回调
     */
    public interface DiscoverServiceListener {
        /**
         * 成功回调
         * @param nsdServiceAddress 服务解析成功后，返回解析后的服务信息
         */
        void onSuccess(NsdServiceAddress nsdServiceAddress);

        /**
         * 失败回调
         * @param serviceName 服务名称
         * @param reason 失败原因
         * @param errorCode 失败码  {@linkplain NsdManager#FAILURE_ALREADY_ACTIVE}
         * <p>{@linkplain NsdManager#FAILURE_INTERNAL_ERROR}
         */
        void onFailed(String serviceName, String reason, int errorCode);
    }

    /**
     * 构造函数
     * @param context activity上下文
     */
    public NsdClientManager(Context context) {
        // Every callback in this class is delivered by this platform service asynchronously, not
        // during the call that started the work.
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * 发现服务
     * @param serviceName 服务名称，该名称在局域网内必须是唯一的，不能重复。客户端和服务端的服务名称必须一致。
     * @param discoverListener {@linkplain DiscoverServiceListener}
     */
    public void discoverService(String serviceName, DiscoverServiceListener discoverListener) {
        //参数校验
        if (TextUtils.isEmpty(serviceName)) {
            throw new IllegalArgumentException("service name cannot be empty");
        }
        if (discoverListener == null) {
            throw new IllegalArgumentException("discoverListener cannot be empty");
        }
        //相同服务名称已经存在服务，不允许继续执行
        if (matchNameMap.containsKey(serviceName)) {
            // A name is refused while its entry is in matchNameMap, even while it still waits for
            // its first result. The caller gets onFailed with PARAMS_ERROR instead of an
            // exception.
            LogUtils.i(TAG, "discoverService,DiscoverListener is running, service name:" + serviceName);
            discoverListener.onFailed(serviceName, "DiscoverListener is running", ComData.PARAMS_ERROR);
            return;
        }

        try {
            //初始化保存结构
            NsdDiscoveryListener nsdDiscoveryListener = new NsdDiscoveryListener(serviceName,
                    discoverListener);
            Holder holder = new Holder(serviceName, discoverListener, nsdDiscoveryListener);
            // The entry is stored before discoverServices is called, so a quick callback or a stop
            // can already find it. The catch below takes it out again.
            matchNameMap.put(serviceName, holder);
            //开始发现服务
            LogUtils.i(TAG, "discoverService,start calling discoverServices");
            // Discovery covers the fixed type _socket._tcp over DNS-SD. The requested name is only
            // applied later, as a filter in onServiceFound.
            nsdManager.discoverServices(ComData.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD,
                    nsdDiscoveryListener);
        } catch (IllegalArgumentException e) {
            // NsdManager throws IllegalArgumentException when it rejects the arguments, for
            // example a listener already in use. The entry put above is removed so the name can be
            // tried again.
            discoverListener.onFailed(serviceName, e.getMessage(), ComData.IllEGALARGUMENT_EXCEPTION);
            if (matchNameMap.containsKey(serviceName)) {
                matchNameMap.remove(serviceName);
            }
            LogUtils.i(TAG, e.getMessage());
        }
    }

    /**
     * 停止服务，对应discoverService
     * 停止后对应的discoverListener的onSuccess，onFailed不会被调用
     * 非必须调用。如在发现服务后马上调用该接口，此时可能还来不及注册服务的结果的回调，
     * 则结果的回调接口，onSuccess，onFailed不会被调用
     */
    public void stopDiscoverServices() {
        if (matchNameMap == null || matchNameMap.isEmpty()) {
            LogUtils.i(TAG, "stopDiscoverServices,map is empty.");
            return;
        }
        // Each call removes its own key while the loop runs. ConcurrentHashMap iteration tolerates
        // that and does not throw ConcurrentModificationException.
        for (Map.Entry<String, Holder> entry : matchNameMap.entrySet()) {
            stopDiscoverService(entry.getKey());
        }
    }

    /**
     * 停止服务，对应discoverService
     * 停止后对应的discoverListener的onSuccess，onFailed不会被调用
     * 非必须调用。如在发现服务后马上调用该接口，此时可能还来不及注册服务的结果的回调，
     * 则结果的回调接口，onSuccess，onFailed不会被调用。
     *
     * 若result接口调用后，不能期待其结果的回调接口再被调用
     *
     * @param serviceName 服务名称
     */
    public void stopDiscoverService(String serviceName) {
        if (matchNameMap == null || matchNameMap.isEmpty() || TextUtils.isEmpty(serviceName)) {
            LogUtils.i(TAG, "stopDiscoverServices,map is empty or the name didn't save.");
            return;
        }
        if (matchNameMap.containsKey(serviceName)) {
            // The entry moves from matchNameMap to deleteNameMap before the stop is requested. The
            // stop finishes asynchronously, and onDiscoveryStopped or onStopDiscoveryFailed then
            // drops it from deleteNameMap. Because it has already left matchNameMap, the name can
            // be discovered again at once.
            // A stop for the same name on another thread may have taken the entry already.
            Holder holder = matchNameMap.remove(serviceName);
            if (holder != null) {
                deleteNameMap.put(serviceName, holder);
                stopDiscoverService(holder.discoveryListener);
            }
        }
    }


    /**
     * stop 一个服务
     * @param nsdDiscoveryListener {@linkplain NsdDiscoveryListener}
     */
    private void stopDiscoverService(NsdDiscoveryListener nsdDiscoveryListener) {
        //必要的参数判断
        if (nsdDiscoveryListener == null) {
            return;
        }

        try {
            LogUtils.i(TAG, "stopDiscoverServices,start calling stopServiceDiscovery");
            // If NsdManager throws IllegalArgumentException because it does not know this
            // listener, the exception is only logged, and no stop callback follows for it.
            nsdManager.stopServiceDiscovery(nsdDiscoveryListener);
        } catch (IllegalArgumentException e) {
            LogUtils.i(TAG, e.getMessage());
        }
    }

    /**
     * 结构体，存储结果回调等信息
     */
    private class Holder {
        /**
         * Ties a name to the NsdDiscoveryListener that started its discovery;
         * stopDiscoverService(String) later passes that listener to stopServiceDiscovery.
         */
        String serviceName;
        DiscoverServiceListener listener;
        NsdDiscoveryListener discoveryListener;

        public Holder(String serviceName, DiscoverServiceListener listener,
                      NsdDiscoveryListener discoveryListener) {
            super();
            this.serviceName = serviceName;
            this.listener = listener;
            this.discoveryListener = discoveryListener;
        }
    }

    /**
     * 服务发现时的回调函数，返回服务发现的结果
     */
    private class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
        /**
         * The requested service name. It is the match target in onServiceFound and the key this
         * listener clears from matchNameMap or deleteNameMap.
         */
        private String key;
        private DiscoverServiceListener listener;
        public NsdDiscoveryListener(String serviceName, DiscoverServiceListener listener) {
            key = serviceName;
            this.listener = listener;
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType,int errorCode) {
            LogUtils.i(TAG,"onStartDiscoveryFailed,serviceType=" + serviceType + " ,errorCode=" +
                    errorCode + " ,service name=" + key);

            // serviceType is passed as the reason string. Removing the name afterwards lets
            // discoverService be called again for it, and no stop is needed because discovery
            // never started.
            listener.onFailed(key, serviceType, errorCode);
            if (matchNameMap.containsKey(key)) {
                matchNameMap.remove(key);
            } else {
                LogUtils.i(TAG, "onStartDiscoveryFailed,didn't save the name =" + key);
            }
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            LogUtils.i(TAG, "onStopDiscoveryFailed,serviceType=" + serviceType + " ,errorCode=" +
                    errorCode + " ,service name=" + key);
            // A failed stop also ends the wait, so the name leaves deleteNameMap either way.
            if (deleteNameMap.containsKey(key)) {
                deleteNameMap.remove(key);
                LogUtils.i(TAG, "onDiscoveryStopped,remove the name: " + key);
            } else {
                LogUtils.i(TAG, "onDiscoveryStopped,didn't save the name: " + key);
            }
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            LogUtils.i(TAG, "onDiscoveryStarted,serviceType=" + serviceType + " ,service name=" +
                    key);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            LogUtils.i(TAG, "onDiscoveryStopped,serviceType=" + serviceType);
            if (deleteNameMap.containsKey(key)) {
                deleteNameMap.remove(key);
                LogUtils.i(TAG, "onDiscoveryStopped,remove the name: " + key);
            } else {
                LogUtils.i(TAG, "onDiscoveryStopped,didn't save the name: " + key);
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            LogUtils.i(TAG,"onServiceFound,serviceInfo=" + serviceInfo);
            // A null type passes this check. contains rather than equals lets a reported type such
            // as _socket._tcp. with a trailing dot through, while any other type is ignored.
            if ((serviceInfo.getServiceType()!=null)
                    &&(!serviceInfo.getServiceType().contains(ComData.SERVICE_TYPE))) {
                LogUtils.i(TAG,"onServiceFound,the type is not what i want : " +
                        serviceInfo.getServiceType());
                return;
            }
            //如果发现的服务与本地需要的服务名称一致，则解析
            if (key.equalsIgnoreCase(serviceInfo.getServiceName())) {
                // Names match ignoring case, so a request for Printer resolves a service announced
                // as printer. Each matching announcement starts its own resolve.
                resolveService(serviceInfo, key, listener);
            } else {
                LogUtils.i(TAG, "onServiceFound,the name is not what i want : " +
                        serviceInfo.getServiceName());
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // A lost service is only logged; the discovery keeps running and the caller is not
            // told.
            LogUtils.i(TAG, "onServiceLost,serviceInfo=" + serviceInfo);
        }
    }

    /**
     * 解析发现的可用服务
     * @param service 可用服务信息
     * @param serviceName 需要解析的服务名称
     * @param discoverListener 用以服务解析结果的回调
     */
    public void resolveService(NsdServiceInfo service, String serviceName,
                                DiscoverServiceListener discoverListener) {
        //若回调为空，则不执行
        if (discoverListener == null) {
            // With no listener there is nowhere to report, so nothing is resolved and the
            // discovery for this name is left running.
            LogUtils.i(TAG, "resolveService, UnknowException， discoverListener is null.");
            return;
        }
        //检测函数参数
        if (service == null || TextUtils.isEmpty(serviceName)) {
            discoverListener.onFailed(serviceName, "UnknowException，Params is null .",
                    ComData.UNKNOW_EXCEPTION);
            // After a failure reported here, the discovery for the name is stopped, so the caller
            // must call discoverService again to retry.
            stopDiscoverService(serviceName);
            LogUtils.i(TAG, "resolveService, UnknowException， Params is null ");
            return;
        }
        try {
            LogUtils.i(TAG, "resolveService, start calling resolveService ");
            // A new NsdResolveListener is made for each call and carries the requested name and
            // the caller's listener; its callbacks finish the request.
            nsdManager.resolveService(service, new NsdResolveListener(serviceName, discoverListener));
        } catch (IllegalArgumentException e) {
            discoverListener.onFailed(serviceName, e.getMessage(), ComData.IllEGALARGUMENT_EXCEPTION);
            stopDiscoverService(serviceName);
            LogUtils.i(TAG, "resolveService " + e.getMessage());
        }
    }

    /**
     * 服务解析回调
     */
    private class NsdResolveListener implements NsdManager.ResolveListener {
        private String serviceName;
        private DiscoverServiceListener discoverListener;

        public NsdResolveListener(String serviceName, DiscoverServiceListener discoverListener) {
            this.serviceName = serviceName;
            this.discoverListener = discoverListener;
        }

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Log.i(TAG,"onResolveFailed , serviceInfo : " + serviceInfo + "  errorCode ：" + errorCode);
            // The reason is fixed text, and the name given is the one in serviceInfo, which may
            // differ in case from the requested name.
            discoverListener.onFailed(serviceInfo.getServiceName(), "Resolve Exception", errorCode);
            stopDiscoverService(serviceName);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            LogUtils.i(TAG, "RonServiceResolved ,serviceInfo : " + serviceInfo);
            // The resolved name is checked again, ignoring case. A null or different name is
            // reported as UNKNOW_EXCEPTION rather than success.
            if (serviceInfo.getServiceName() != null &&
                    serviceName.equalsIgnoreCase(serviceInfo.getServiceName())) {
                // hostAddress stays empty when the platform gives no host, so onSuccess can
                // receive an empty address together with a port.
                String hostAddress = "";
                InetAddress inetAddress = serviceInfo.getHost();
                if (inetAddress != null) {
                    hostAddress = inetAddress.getHostAddress();
                }
                discoverListener.onSuccess(new NsdServiceAddress(hostAddress,
                        serviceInfo.getPort(), serviceInfo.getServiceName()));
            } else {
                discoverListener.onFailed(serviceName, "UnknowException", ComData.UNKNOW_EXCEPTION);
            }
            //停止服务
            stopDiscoverService(serviceName);
        }
    }
}
