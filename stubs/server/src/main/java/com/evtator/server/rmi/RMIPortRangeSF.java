package com.evtator.server.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.Objects;

/**
 * Stand-in for the server's port range socket factory (com.evtator.server.rmi.RMIPortRangeSF):
 * plain sockets; client sockets as {@link RMIClientSF} without SSL, server sockets on a port of a
 * given range.
 */
public class RMIPortRangeSF extends RMISocketFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RMIClientSF client;
    private final int portFrom, portTo;
    private final String bindAddr;

    public RMIPortRangeSF(String mapHostFrom, String mapHostTo, int mapPortFrom, int mapPortTo,
            int portFrom, int portTo, String bindAddr) {
        this.client = new RMIClientSF(mapHostFrom, mapHostTo, mapPortFrom, mapPortTo);
        this.portFrom = portFrom;
        this.portTo = portTo;
        this.bindAddr = bindAddr;
    }

    public void setBufferSizes(int sendBufferSize, int receiveBufferSize) {
        client.setBufferSizes(sendBufferSize, receiveBufferSize);
    }

    public void setSoTimeout(int connectTimeout, int readTimeout, int acceptTimeout) {
        client.setSoTimeout(connectTimeout, readTimeout, acceptTimeout);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return client.connect(host, port);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        ServerSocket socket = RMIServerSF.bind(port, portFrom, portTo, bindAddr,
                p -> new ServerSocket(p, 50, RMIServerSF.address(bindAddr)));
        client.configure(socket);
        return socket;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RMIPortRangeSF)) {
            return false;
        }
        RMIPortRangeSF o = (RMIPortRangeSF) obj;
        return client.equals(o.client) && portFrom == o.portFrom && portTo == o.portTo && Objects.equals(bindAddr, o.bindAddr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(client, portFrom, portTo, bindAddr);
    }
}
