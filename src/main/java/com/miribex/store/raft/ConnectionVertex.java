/*
 * Wraps a socket and its data streams as a node connection that reads and writes PDUs. `start`
 * launches one read thread that runs `run`, which deserializes each PDU into a reused buffer and
 * passes it to `handleRequest` until an exception or close ends the loop. `sendRequest` serializes
 * outgoing PDUs while locked on the output stream. A failed write, a failed read or an explicit
 * `close` sets the volatile finished flag and closes the socket, after which sends are refused.
 */
package com.miribex.store.raft;

import com.miribex.store.raft.pdu.AppendEntriesAck;
import com.miribex.store.raft.pdu.AppendEntriesCommand;
import com.miribex.store.raft.pdu.NodeClientResponse;
import com.miribex.store.raft.pdu.NodeProtocolDataUnit;
import com.miribex.store.raft.util.Log;
import com.miribex.store.raft.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A {@link ConnectionVertex} instance is an abstraction of a socket connection. A read thread
 * deserializes incoming PDUs and hands them to {@link #handleRequest(NodeProtocolDataUnit)}
 * until the connection is closed.
 */
public abstract class ConnectionVertex implements NodeConnection, Runnable {

    protected final Socket s;
    protected final DataInputStream in;
    protected final DataOutputStream out;
    protected byte[] buffer;
    protected byte[] headerBuffer;

    private String name;
    private Thread runner;
    private volatile boolean isFinished;

    public ConnectionVertex(Socket s, DataInputStream in, DataOutputStream out) throws IOException {
        this.s = s;
        this.in = in;
        this.out = out;
        // Filled only by the single read thread, so reusing it across PDUs needs no locking.
        buffer = new byte[524388];
        // Used only inside `sendRequest` while it holds the lock on `out`, so concurrent senders
        // never share it at the same time.
        headerBuffer = new byte[100];
    }

    /**
     * Only one read thread may exist; a second call throws.
     */
    public synchronized void start() {
        if (runner != null) {
            throw new IllegalStateException("read thread already started.");
        }
        runner = new Thread(this);
        // The name applies only if `setName` was called before `start`.
        if (name != null) runner.setName(name);
        runner.start();
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public boolean running() {
        return !isFinished;
    }

    @Override
    public void handleRequest(NodeProtocolDataUnit pdu) throws IOException {
        // The base implementation only rejects requests once the connection is finished.
        if (isFinished) {
            throw new IllegalStateException("Cannot handle request: finished = " + isFinished);
        }
    }

    @Override
    public void sendRequest(NodeProtocolDataUnit pdu) throws IOException {
        // Locking on `out` keeps concurrent senders from interleaving PDU bytes on the stream.
        synchronized (out) {
            try {
                if (!running()) {
                    throw new IOException("Connection not running.");
                }
                // These PDU types serialize through the shared header buffer.
                if (pdu instanceof AppendEntriesCommand) {
                    ((AppendEntriesCommand) pdu).serialize(out, headerBuffer);
                } else if (pdu instanceof AppendEntriesAck) {
                    ((AppendEntriesAck) pdu).serialize(out, headerBuffer);
                } else if (pdu instanceof NodeClientResponse) {
                    ((NodeClientResponse) pdu).serialize(out, headerBuffer);
                } else {
                    pdu.serialize(out);
                }
            } catch (IOException ioEx) {
                // Closing on a write failure makes later sends fail at once with "Connection not
                // running."
                close();
                throw ioEx;
            }
        }
    }

    @Override
    public void close() {
        // The flag is set before the socket closes. Closing the socket makes a read blocked on its
        // stream throw, which ends the read loop.
        isFinished = true;
        try {
            s.close();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void run() {
        try {
            while (!isFinished) {
                try {
                    NodeProtocolDataUnit request = NodeProtocolDataUnit.deserialize(in, buffer);
                    handleRequest(request);
                } catch (Exception e) {
                    Log.log(Utils.toString(e), Log.Level.DEBUG);
                    return;
                }
            }
        } finally {
            try {
                close();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public boolean containsNode(short nodeID) {
        // Base defaults: no node is reported as contained, and `groupIDs` returns null.
        return false;
    }

    @Override
    public short[] groupIDs() {
        return null;
    }

    public boolean closed() {
        return isFinished;
    }
}
