package com.evtator.server.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Objects;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Stand-in for the server's server socket factory (com.evtator.server.rmi.RMIServerSF): SSL
 * server sockets on a port of a given range, bound to a given address.
 */
public class RMIServerSF implements RMIServerSocketFactory, Serializable {

    private static final long serialVersionUID = 1L;

    private final int portFrom, portTo;
    private final String bindAddr;
    private int receiveBufferSize;
    private int acceptTimeout;

    public RMIServerSF(int portFrom, int portTo, String bindAddr) {
        this.portFrom = portFrom;
        this.portTo = portTo;
        this.bindAddr = bindAddr;
    }

    public void setBufferSizes(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    /** Only the accept timeout applies to a server socket. */
    public void setSoTimeout(int connectTimeout, int readTimeout, int acceptTimeout) {
        this.acceptTimeout = acceptTimeout;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        ServerSocket socket = bind(port, portFrom, portTo, bindAddr, p -> factory.createServerSocket(p, 50, address(bindAddr)));
        if (receiveBufferSize > 0) {
            socket.setReceiveBufferSize(receiveBufferSize);
        }
        socket.setSoTimeout(acceptTimeout);
        return socket;
    }

    static InetAddress address(String bindAddr) throws IOException {
        return bindAddr != null && !bindAddr.isEmpty() ? InetAddress.getByName(bindAddr) : null;
    }

    interface Binder {
        ServerSocket bind(int port) throws IOException;
    }

    /**
     * Binds the given port, or for port 0 the first free port of the range (any free port if no
     * range is set).
     */
    static ServerSocket bind(int port, int portFrom, int portTo, String bindAddr, Binder binder) throws IOException {
        if (port != 0 || portFrom <= 0 || portTo < portFrom) {
            return binder.bind(port);
        }
        IOException last = null;
        for (int p = portFrom; p <= portTo; p++) {
            try {
                return binder.bind(p);
            } catch (IOException e) {
                last = e;
            }
        }
        throw new IOException("no free port in " + portFrom + "-" + portTo + " on " + bindAddr, last);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RMIServerSF)) {
            return false;
        }
        RMIServerSF o = (RMIServerSF) obj;
        return portFrom == o.portFrom && portTo == o.portTo && Objects.equals(bindAddr, o.bindAddr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(portFrom, portTo, bindAddr);
    }
}
