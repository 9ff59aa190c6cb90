/*
 * A single background reader thread owns the connection: it dials, publishes the socket, then
 * decodes each incoming packet as one carrying a ccode and parks it in reply, waking waiters.
 * request, synchronized on the instance, writes one packet and waits on that same monitor until
 * reply carries its seq. close stops the reader and drops the socket; a later getinstance builds a
 * fresh instance with a new thread.
 */
package dji.sdk.tcp.relay;

import dji.sdk.tcp.RecvPack;
import dji.sdk.tcp.SendPack;
import dji.sdk.tcp.vision.CamHolderCtr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The link to the range extender: a TCP connection to the address in the system property
 * dji.relay.tcp (host:port, default 192.168.1.2:2346), made and remade in the background while
 * it is down. Requests are answered one at a time, in the packet layout of the command link.
 */
public class RelayCtr {
    private static final String DEFAULT_ADDRESS = "192.168.1.2:2346";
    private static final int CONNECT_TIMEOUT = 1000;
    private static final int RETRY_SPAN = 1000;
    private static RelayCtr instance;

    private final Thread reader;
    private volatile boolean running = true;
    private volatile Socket socket;
    /**
     * Only the most recent packet is kept, read and written under the instance monitor.
     */
    private RecvPack reply;

    private RelayCtr() {
        reader = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, "RelayCtr");
        reader.setDaemon(true);
    }

    public static synchronized RelayCtr getinstance() {
        if (instance == null) {
            instance = new RelayCtr();
            instance.reader.start();
        }
        return instance;
    }

    public static synchronized void close() {
        if (instance != null) {
            instance.running = false;
            instance.reader.interrupt();
            // Closing the socket unblocks a reader stuck in readPacket; its exception sends it to
            // Thread.sleep, which throws at once because of the interrupt above, so the reader
            // returns.
            instance.drop(instance.socket);
            instance = null;
        }
    }

    private void readLoop() {
        while (running) {
            Socket s = CamHolderCtr.connect("dji.relay.tcp", DEFAULT_ADDRESS, CONNECT_TIMEOUT);
            try {
                if (s == null) {
                    throw new IOException("extender not reached");
                }
                InputStream in = s.getInputStream();
                socket = s;
                while (running) {
                    // At end of stream readPacket returns null, and the RecvPack constructor then
                    // throws IllegalArgumentException, which the catch below handles like a lost
                    // link.
                    RecvPack pack = new RecvPack(RecvPack.readPacket(in), true);
                    synchronized (this) {
                        reply = pack;
                        notifyAll();
                    }
                }
            } catch (Exception e) {
                drop(s);
                try {
                    Thread.sleep(RETRY_SPAN);
                } catch (InterruptedException e1) {
                    return;
                }
            }
        }
    }

    private void drop(Socket s) {
        // The identity check stops a stale socket from clearing a newer live one.
        if (s == socket) {
            socket = null;
        }
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** Sends a request and waits up to timeOut ms for its reply; null without one. */
    public synchronized RecvPack request(SendPack pack, int timeOut) {
        Socket s = socket;
        if (s == null) {
            return null;
        }
        reply = null;
        try {
            OutputStream out = s.getOutputStream();
            out.write(pack.buffer);
            out.flush();
            long end = System.currentTimeMillis() + timeOut;
            long left;
            while ((reply == null || reply.seq != pack.seq) && (left = end - System.currentTimeMillis()) > 0) {
                // wait releases the monitor so the reader can store packets; any packet wakes it,
                // so the loop rechecks the seq. With timeOut 500 and a matching reply after 120
                // ms, the call returns at about 120 ms.
                wait(left);
            }
        } catch (IOException e) {
            drop(s);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reply != null && reply.seq == pack.seq ? reply : null;
    }
}
