/*
 * Advertises local socket services through Android NSD, one registration per port, and reports
 * each outcome to the caller's RegisterListener. registerService checks its arguments and the
 * device IP, then builds an NsdServiceInfo of type _socket._tcp. It stores a Holder under the port
 * in matchMap and asks NsdManager to register; NsdRegistrationListener later reports success or
 * failure and keeps the map in step. Unregistering is asynchronous: the request only flags the
 * listener, and the port's entry leaves matchMap in onServiceUnregistered. A port can be
 * registered again before an old answer arrives, so callbacks check through isCurrent that the
 * stored entry is still theirs before changing the map.
 */
package com.cyrevel.apollo.servicesdiscover.mdns.server;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import com.cyrevel.apollo.servicesdiscover.com.ComData;
import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.Utils;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NSD服务端
 */

public class NsdServerManager {

    private static final String TAG = NsdServerManager.class.getSimpleName();
    /**
     * One entry per advertised port. The Holder's name is the name actually registered, which
     * onServiceRegistered may update.
     */
    private ConcurrentHashMap<Integer, Holder> matchMap = new ConcurrentHashMap<>();
    private NsdManager nsdManager = null;

    /**
     * 注册服务结果的回调
     */
    public interface RegisterListener{
        /**
         *
         * @param port 注册服务成功后的端口号
         * @param serviceName 服务名称，唯一的
         */
        void onSuccess(int port, String serviceName);

        /**
         *
         * @param port 服务注册的端口，可以作为key使用
         * @param reason 失败原因
         * @param errorCode 失败码  {@linkplain NsdManager#FAILURE_ALREADY_ACTIVE}
         * <p>{@linkplain NsdManager#FAILURE_INTERNAL_ERROR}
         */
        void onFailed(int port,String reason,int errorCode);
    }

    /**
     * 构造函数
     * @param context activity上下文
     */
    public NsdServerManager(Context context) {
        // Every register and unregister call below goes through this NsdManager, and their results
        // come back asynchronously on the listener objects.
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * 注册服务，端口号自动分配
     * @param serverName 服务名称，该名称在局域网内必须是唯一的，不能重复。客户端和服务端的服务名称必须一致。
     * @param registerListener {@linkplain RegisterListener} 回调
     * @return 返回注册的端口号port
     */
    public int registerService(String serverName, RegisterListener registerListener) {
        // The port comes from Utils.getServerSocketPort, then goes through the same checks and
        // flow as a port the caller chooses.
        return registerService(Utils.getServerSocketPort(),serverName, registerListener);
    }

    /**
     * 注册服务，用户自定义端口号
     * @param port 端口号
     * @param serviceName 服务名称
     * @param registerListener 注册服务结果的回调。需要主要其调用顺序，如当前调用registerService和unregisterService
     *                         函数是同步的，但是回调函数是异步的
     * @return 返回注册的端口号port
     */
    public int registerService(int port, String serviceName, RegisterListener registerListener ) {
        //检测端口参数是否合理
        if (port <= 0 || port > 65535) {
            // Ports 1 to 65535 are accepted. Zero, negative values and values above 65535 throw
            // here instead of calling onFailed, as do the two checks below.
            throw new IllegalArgumentException("Invalid port number");
        }
        //检测服务名称是否为空
        if (TextUtils.isEmpty(serviceName)) {
            throw new IllegalArgumentException("Service name cannot be empty");
        }
        //检测回调是否为空
        if (registerListener == null){
            throw new IllegalArgumentException("listener cannot be null");
        }
        //如果服务注册的端口已经存在，则校验
        if (matchMap.containsKey(port)) {
            Holder holder = matchMap.get(port);
            //如果服务名称一样，则不需要继续执行，直接返回相应的回调结果
            // Unless its unregistration is under way: then it is registered anew, as for another
            // name.
            if (serviceName.trim().equalsIgnoreCase(holder.serviceName)
                    && !holder.registrationListener.isUnregistering) {
                // Example: with Cam stored on port 8080 and not being unregistered, registering
                // "cam " on 8080 calls onSuccess at once and nothing reaches NsdManager. Only the
                // new name is trimmed before the comparison.
                LogUtils.i(TAG, "registerService ,port and name are saved. just call itf_onSuccess");
                registerListener.onSuccess(port, serviceName);
                return port;
            }
            //如果服务名称不一样，则需要注销后在注册
            LogUtils.i(TAG, "registerService,unregister registrationListener ,port (unequal" +
                    " name)=" + port);
            //注销时不需要删除key
            holder.registrationListener.isDelete = false;
            // isDelete is cleared first, so when the old registration's onServiceUnregistered
            // arrives it leaves the port in matchMap for the new registration. The new
            // registration does not wait for that answer.
            unregisterService(holder.registrationListener);
        }
        //执行注册操作
        try {
            // The address comes from Utils.GetIpAddress. Registration goes ahead only if
            // Utils.isIPAddress accepts it and it is not 0.0.0.0.
            String ip = Utils.GetIpAddress();
            //检测本地ip是否合法，如果不合法，则不执行后续操作，通知客户端
            if (!Utils.isIPAddress(ip) || ip.equals(ComData.INVALID_IP)) {
                LogUtils.i(TAG, "registerService,ip address is invalid");
                registerListener.onFailed(port, "invalid ip.", ComData.NETWORK_EXCEPTION);
                // The port is returned on every path that does not throw, so the return value says
                // nothing about success; only the listener callbacks do.
                return port;
            }
            LogUtils.i(TAG, "registerService,get ip:" + ip);
            //获取服务信息
            NsdServiceInfo serviceInfo = getNsdServiceInfo(serviceName, ip, port);
            //实现服务注册回调接口
            NsdRegistrationListener nsdRegistrationListener = new NsdRegistrationListener(port,
                    registerListener);
            //将注册服务对应的信息保存本地
            Holder holder = new Holder(serviceName, registerListener, nsdRegistrationListener);
            // The new Holder replaces any previous one for the port, which makes isCurrent false
            // in the old listener's later callbacks.
            matchMap.put(port, holder);
            //开始注册服务
            LogUtils.i(TAG, "registerService,start registering");
            // The result comes back through onServiceRegistered or onRegistrationFailed on
            // nsdRegistrationListener.
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD,
                    nsdRegistrationListener);
        } catch (UnknownHostException e) {
            // In each catch the port's entry is removed, so a later registerService for that port
            // starts fresh. The error codes tell the three failures apart.
            registerListener.onFailed(port, e.getMessage(), ComData.UNKNOWNHOST_EXCETPION);
            if (matchMap.containsKey(port)) {
                matchMap.remove(port);
            }
            LogUtils.i(TAG, "registerService,UnknownHostException" + e.getMessage());
        } catch (IllegalArgumentException e) {
            registerListener.onFailed(port, e.getMessage(),ComData.IllEGALARGUMENT_EXCEPTION);
            if (matchMap.containsKey(port)) {
                matchMap.remove(port);
            }
            LogUtils.i(TAG, "registerService,IllegalArgumentException" + e.getMessage());
        } catch (SocketException e) {
            registerListener.onFailed(port, e.getMessage(),ComData.SOCKET_EXCEPTION);
            if (matchMap.containsKey(port)) {
                matchMap.remove(port);
            }
            LogUtils.i(TAG, "registerService,SocketException" + e.getMessage());
        }
        return port;
    }

    /**
     * 注销服务
     *
     * 若result接口调用后，不能期待其结果的回调接口再被调用
     *
     * @param port 注销的端口号
     */
    public void unregisterService(int port){
        if (port <= 0 || port > 65535) {
            LogUtils.i(TAG, "unregisterService,Invalid port number.");
            return;
        }
        // An empty map or an unknown port is only logged, and the caller gets no callback.
        if (matchMap.isEmpty()) {
            LogUtils.i(TAG, "unregisterService,The map is empty .");
            return;
        }
        if (!matchMap.containsKey(port)) {
            LogUtils.i(TAG, "unregisterService,The port is not saved .");
            return;
        }
        Holder holder = matchMap.get(port);
        if (holder != null) {
            LogUtils.i(TAG, "unregisterService,port=" + port);
            // The entry stays in matchMap until onServiceUnregistered removes it. A
            // registerService for the same port and name in the meantime registers anew instead of
            // answering at once.
            unregisterService(holder.registrationListener);
        }
    }

    /**
     * 注销所有正在注册的服务
     *
     * 若result接口调用后，不能期待其结果的回调接口再被调用
     */
    public void unregisterAllServices() {
        // Entries are not removed here, so the loop sees the full map. Each entry leaves later
        // through its own onServiceUnregistered.
        for (Map.Entry<Integer, Holder> entry : matchMap.entrySet()) {
            Holder holder = entry.getValue();
            if (holder != null) {
                unregisterService(holder.registrationListener);
            }
        }
    }

    /**
     * 注销服务
     * @param registrationListener 执行结果的回调
     */
    private void unregisterService(NsdRegistrationListener registrationListener) {
        if (registrationListener == null) {
            LogUtils.i(TAG, "unregisterService,listener is null ,return");
            return;
        }
        try {
            LogUtils.i(TAG, "unregisterService , start");
            // The flag is set before the platform call, so it stays set even if that call throws.
            // registerService reads it so it does not answer from an entry that is going away.
            registrationListener.isUnregistering = true;
            // NsdManager throws IllegalArgumentException for a listener it does not know, such as
            // one whose registration failed. The catch below only logs it.
            nsdManager.unregisterService(registrationListener);
        } catch (IllegalArgumentException e) {
            LogUtils.i(TAG,e.getMessage());
        }
    }

    /**
     * 注册服务回调函数
     */
    private class NsdRegistrationListener implements NsdManager.RegistrationListener{
        /**
         * The port this registration was made for, and the matchMap key every callback works on.
         */
        private int key;
        private RegisterListener listener;
        //为false时，onServiceUnregistered 回调不从map中删除该端口
        public boolean isDelete = true;
        // True once unregistration is asked for, while its answer may still be on its way.
        public boolean isUnregistering = false;

        public NsdRegistrationListener(int port, RegisterListener registerListener) {
            this.key = port;
            this.listener = registerListener;
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            LogUtils.i(TAG, "onRegistrationFailed " + serviceInfo + " ,errorCode=" + errorCode
                    + " ,port=" + key);

            // The service name is passed as the reason text. The caller hears of the failure even
            // when this registration is no longer the port's current one.
            listener.onFailed(key, serviceInfo.getServiceName(), errorCode);
            //从map里面删除相应的key
            if (isCurrent()) {
                // Only the current entry is removed, so a failing old registration cannot drop a
                // newer one on the same port.
                matchMap.remove(key);
            } else {
                LogUtils.i(TAG, "onRegistrationFailed,didn't save port=" + key);
            }
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // A failed unregistration is only logged. The entry stays in matchMap and
            // isUnregistering stays true.
            LogUtils.i(TAG, "onServiceUnregistered,ServiceName ："+serviceInfo);
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            LogUtils.i(TAG, "onServiceRegistered ,result=" + serviceInfo + " ,port=" + key);
            //如果map里面不包含该port，则直接返回
            if (!isCurrent()) {
                // A replaced registration returns here without calling onSuccess, so its caller
                // hears nothing for it.
                LogUtils.i(TAG, "onServiceRegistered ,didn't save the port=" + key);
                return;
            }

            // The platform may register under a different name when the requested one is taken.
            // The stored name is updated so later same-name checks in registerService compare with
            // the name being advertised.
            Holder holder = matchMap.get(key);
            //如果map里面的名字与现在的名字不一样
            if (serviceInfo.getServiceName() != null &&
                    (!holder.serviceName.trim().equalsIgnoreCase(serviceInfo.getServiceName().trim()))) {
                //保存新的服务名称
                holder.serviceName = serviceInfo.getServiceName();
                matchMap.put(key, holder);
                LogUtils.i(TAG, "onServiceRegistered,update name ："+serviceInfo.getServiceName());
            }
            // The caller receives the name as registered, which may differ from the one it asked
            // for.
            listener.onSuccess(key, serviceInfo.getServiceName());
        }

        /**
         * Whether the port's entry is still this registration's; a later registration on the
         * port may have put its own in its place.
         */
        private boolean isCurrent() {
            Holder holder = matchMap.get(key);
            // An identity comparison with this listener, not the port, tells an old registration
            // from a newer one under the same key.
            return holder != null && holder.registrationListener == this;
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            LogUtils.i(TAG, "onServiceUnregistered,ServiceName ："+serviceInfo);
            //map中如果有该项，则删除该项
            if (isCurrent() && isDelete) {
                // Both conditions must hold, so a replaced registration, or one whose isDelete is
                // false, leaves the port's entry alone.
                matchMap.remove(key);
            } else {
                LogUtils.i(TAG, "onServiceUnregistered ,didn't save the port="+key+" or isDelete="+isDelete);
            }
        }
    }

    /**
     * 本地保存注册了的服务的信息
     */
    private class Holder{
        String serviceName;
        RegisterListener listener;
        NsdRegistrationListener registrationListener;

        public Holder(String serviceName, RegisterListener registerListener,
                      NsdRegistrationListener registrationListener) {
            super();
            this.serviceName = serviceName;
            this.listener = registerListener;
            this.registrationListener = registrationListener;
        }
    }

    /**
     * 获取ip地址和开放的端口号的ip信息
     * @param serviceName 服务名称
     * @param ip ip地址
     * @param port 端口号
     * @return {@linkplain NsdServiceInfo}
     *
     * @throws UnknownHostException ip无法解析时抛出
     */
    private NsdServiceInfo getNsdServiceInfo(String serviceName, String ip, int port) throws UnknownHostException {
        InetAddress inetAddress = null;
        // The IP string has already passed Utils.isIPAddress. getByName may still throw
        // UnknownHostException, which registerService reports as UNKNOWNHOST_EXCETPION.
        inetAddress = InetAddress.getByName(ip);

        // The name, the fixed type _socket._tcp, the port and the host together form the record
        // NsdManager advertises.
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        //设置服务启用的端口号
        serviceInfo.setPort(port);
        //设置服务名称
        serviceInfo.setServiceName(serviceName);
        //设置服务类型，一个Socket 的服务
        serviceInfo.setServiceType(ComData.SERVICE_TYPE);
        //设置当前服务的ip地址
        serviceInfo.setHost(inetAddress);

        LogUtils.i(TAG, "getNsdServiceInfo,info = " + serviceInfo.toString());

        return serviceInfo;
    }
}
