package com.cyrevel.apollo.servicesdiscover.mdns.client;

/**
 * Where a resolved service listens: its host address, port and service name.
 */
public class NsdServiceAddress {
    private final String ip;
    private final int port;
    private final String serviceName;

    public NsdServiceAddress(String ip, int port, String serviceName) {
        this.ip = ip;
        this.port = port;
        this.serviceName = serviceName;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }
}
