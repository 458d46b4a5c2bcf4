package com.miribex.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  A multi-threaded socket server: each listenOn call opens a listening port with its own accept
 *  thread, and each accepted connection is served on a thread of its own by
 *  handleSocketStreams, which is called again for as long as it returns true.
 */
public abstract class Server
{
    private final int receiveBufferSize;
    private final int sendBufferSize;

    // Not guarded by this: subclasses hold their own monitor for long stretches.
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    /** A server with the platform's socket buffer sizes. */
    public Server() {
        this(-1, -1);
    }

    /**
     *  @param receiveBufferSize socket receive buffer size in bytes, or zero or less for the default
     *  @param sendBufferSize socket send buffer size in bytes, or zero or less for the default
     */
    public Server(int receiveBufferSize, int sendBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
        this.sendBufferSize = sendBufferSize;
    }

    /**
     *  Handles the streams of one connection.
     *  @param listenPort the local port the connection came in on
     *  @return true to be called again on the same connection, false to close it
     */
    protected abstract boolean handleSocketStreams(int listenPort, InetAddress remoteAddress, boolean isSecure,
                                                   InputStream in, OutputStream out) throws IOException;

    /** Called with any error that ends a connection; the connection is then closed. */
    protected void connectionError(int listenPort, InetAddress remoteAddress, boolean isSecure, Throwable error) {
    }

    /**
     *  Binds a listening socket and starts accepting connections on it; returns at once.
     *  @param address the local address, or null for all addresses
     *  @throws java.net.BindException when the port is in use
     */
    public void listenOn(int port, InetAddress address) throws IOException {
        ServerSocket ss = new ServerSocket();
        try {
            ss.setReuseAddress(true);
            if (receiveBufferSize > 0) ss.setReceiveBufferSize(receiveBufferSize);
            ss.bind(new InetSocketAddress(address, port), 256);
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        synchronized (listeners) {
            if (closed) {
                ss.close();
                throw new IOException("Server closed");
            }
            listeners.add(ss);
        }
        Thread t = new Thread(() -> acceptLoop(ss), "Server accept " + ss.getLocalSocketAddress());
        t.setDaemon(true);
        t.start();
    }

    /** One address per successful listenOn, in order; empty before the first. */
    public InetSocketAddress[] getListeningAddresses() {
        synchronized (listeners) {
            InetSocketAddress[] r = new InetSocketAddress[listeners.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = (InetSocketAddress) listeners.get(i).getLocalSocketAddress();
            return r;
        }
    }

    /** Closes the listening sockets and all open connections. */
    public void close() {
        synchronized (listeners) {
            closed = true;
            for (ServerSocket ss : listeners) {
                try { ss.close(); } catch (IOException e) {}
            }
        }
        for (Socket s : connections) {
            try { s.close(); } catch (IOException e) {}
        }
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                if (ss.isClosed()) return;
                continue;
            }
            Thread t = new Thread(() -> serve(ss.getLocalPort(), s), "Server connection " + s.getRemoteSocketAddress());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(int listenPort, Socket s) {
        connections.add(s);
        InetAddress remote = s.getInetAddress();
        try {
            if (closed) return;
            if (sendBufferSize > 0) s.setSendBufferSize(sendBufferSize);
            s.setTcpNoDelay(true);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (handleSocketStreams(listenPort, remote, false, in, out)) {
                out.flush();
            }
            out.flush();
        } catch (Throwable t) {
            connectionError(listenPort, remote, false, t);
        } finally {
            connections.remove(s);
            try { s.close(); } catch (IOException e) {}
        }
    }
}
