package com.evtator.server.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Objects;

import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the server's client socket factory (com.evtator.server.rmi.RMIClientSF): SSL
 * sockets to the server, through the {@link ProxyTunnel} proxy if one is set. A host name and a
 * port the server announces can be mapped to others (e.g. behind NAT).
 */
public class RMIClientSF implements RMIClientSocketFactory, Serializable {

    private static final long serialVersionUID = 1L;

    private final String mapHostFrom, mapHostTo;
    private final int mapPortFrom, mapPortTo;
    int sendBufferSize, receiveBufferSize;
    int connectTimeout, readTimeout, acceptTimeout;

    public RMIClientSF(String mapHostFrom, String mapHostTo, int mapPortFrom, int mapPortTo) {
        this.mapHostFrom = mapHostFrom;
        this.mapHostTo = mapHostTo;
        this.mapPortFrom = mapPortFrom;
        this.mapPortTo = mapPortTo;
    }

    /** Sizes in bytes, 0 for the system default. */
    public void setBufferSizes(int sendBufferSize, int receiveBufferSize) {
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
    }

    /** Timeouts in ms, 0 for none. */
    public void setSoTimeout(int connectTimeout, int readTimeout, int acceptTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.acceptTimeout = acceptTimeout;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket plain = connect(host, port);
        String mapped = mapHost(host);
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, mapped, mapPort(port), true);
    }

    String mapHost(String host) {
        return mapHostFrom != null && mapHostTo != null && mapHostFrom.equalsIgnoreCase(host) ? mapHostTo : host;
    }

    int mapPort(int port) {
        return mapPortFrom > 0 && mapPortTo > 0 && port == mapPortFrom ? mapPortTo : port;
    }

    /** A plain socket to the mapped host and port with the options set. */
    Socket connect(String host, int port) throws IOException {
        Socket socket = ProxyTunnel.createSocket();
        if (sendBufferSize > 0) {
            socket.setSendBufferSize(sendBufferSize);
        }
        if (receiveBufferSize > 0) {
            socket.setReceiveBufferSize(receiveBufferSize);
        }
        socket.setSoTimeout(readTimeout);
        socket.connect(new InetSocketAddress(mapHost(host), mapPort(port)), connectTimeout);
        return socket;
    }

    /** Applies the options to a server socket. */
    void configure(ServerSocket socket) throws IOException {
        if (receiveBufferSize > 0) {
            socket.setReceiveBufferSize(receiveBufferSize);
        }
        socket.setSoTimeout(acceptTimeout);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        RMIClientSF o = (RMIClientSF) obj;
        return Objects.equals(mapHostFrom, o.mapHostFrom) && Objects.equals(mapHostTo, o.mapHostTo)
                && mapPortFrom == o.mapPortFrom && mapPortTo == o.mapPortTo;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), mapHostFrom, mapHostTo, mapPortFrom, mapPortTo);
    }
}
