package com.evtator.server.rmi;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Stand-in for the server's proxy tunnel (com.evtator.server.rmi.ProxyTunnel): the proxy through
 * which the client's RMI sockets of {@link RMIClientSF} and {@link RMIPortRangeSF} connect.
 */
public final class ProxyTunnel {

    private static volatile Proxy proxy = Proxy.NO_PROXY;

    private ProxyTunnel() {
    }

    /**
     * Sets the proxy for new connections: type 0 none, 1 http, 2 socks.
     */
    public static void setProxy(int type, String host, int port) {
        if (type == 0 || host == null) {
            proxy = Proxy.NO_PROXY;
        } else {
            proxy = new Proxy(type == 2 ? Proxy.Type.SOCKS : Proxy.Type.HTTP, new InetSocketAddress(host, port));
        }
    }

    /** An unconnected socket going through the proxy set, if any. */
    static Socket createSocket() {
        Proxy p = proxy;
        return p == Proxy.NO_PROXY ? new Socket() : new Socket(p);
    }
}
