package dji.sdk.tcp.vision;

import android.util.Log;

import dji.sdk.tcp.QueueBase;
import dji.sdk.tcp.RecvPack;
import dji.sdk.tcp.RequestCallBackModel;
import dji.sdk.tcp.SendPack;
import dji.sdk.tcp.record.DataRecordModel;
import dji.sdk.util.BytesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The command link to the aircraft: a TCP connection to the address in the system property
 * dji.camera.tcp (host:port, default 192.168.1.1:2345), made and remade in the background while
 * it is down, and a reader thread that hands each packet to VisionCmd.recvPackParse. It holds the
 * reply queue, the queue of requests answered through callbacks and the data-record queue.
 */
public class CamHolderCtr {
    private static final String TAG = "CamHolderCtr";
    private static final String DEFAULT_ADDRESS = "192.168.1.1:2345";
    private static final int CONNECT_TIMEOUT = 1000;
    private static final int RETRY_SPAN = 1000;
    /** The link is OK while the aircraft has answered within this many ms. */
    private static final int OK_SPAN = 3000;
    private static CamHolderCtr instance;

    private final QueueBase queue = new QueueBase();
    private final RequestCallBackQueue requestCallBackQueue = new RequestCallBackQueue();
    private final DataRecordQueue dataRecordQueue = new DataRecordQueue();
    private final Thread reader;
    private volatile boolean running = true;
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile long lastRecv;

    private CamHolderCtr() {
        reader = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, TAG);
        reader.setDaemon(true);
    }

    /** The link, started on first use and after close. */
    public static synchronized CamHolderCtr getinstance() {
        if (instance == null) {
            instance = new CamHolderCtr();
            instance.reader.start();
        }
        return instance;
    }

    /** Ends the link and its reader. */
    public static synchronized void close() {
        if (instance != null) {
            instance.running = false;
            instance.reader.interrupt();
            instance.drop(instance.socket);
            instance = null;
        }
    }

    private void readLoop() {
        while (running) {
            Socket s = connect("dji.camera.tcp", DEFAULT_ADDRESS, CONNECT_TIMEOUT);
            if (s == null) {
                try {
                    Thread.sleep(RETRY_SPAN);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            try {
                InputStream in = s.getInputStream();
                VisionCmd.resetGeneData();
                out = s.getOutputStream();
                socket = s;
                byte[] packet;
                while (running && (packet = RecvPack.readPacket(in)) != null) {
                    lastRecv = System.currentTimeMillis();
                    try {
                        VisionCmd.recvPackParse(packet);
                    } catch (RuntimeException e) {
                        LOGD("packet dropped: " + e);
                    }
                }
            } catch (IOException e) {
                LOGD("link lost: " + e.getMessage());
            }
            drop(s);
        }
    }

    /** Connects to the host:port in the system property (or its default); null when it can't. */
    public static Socket connect(String property, String defaultAddress, int timeout) {
        String address = System.getProperty(property, defaultAddress);
        int colon = address.lastIndexOf(':');
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), timeout);
            s.setTcpNoDelay(true);
            return s;
        } catch (Exception e) {
            try {
                s.close();
            } catch (IOException e1) {
            }
            return null;
        }
    }

    private synchronized void drop(Socket s) {
        if (s != null && s == socket) {
            socket = null;
            out = null;
        }
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
        }
    }

    /** Sends a packet; while the link is down it is dropped. */
    public void sendmessage(SendPack pack) {
        OutputStream o = out;
        if (o == null) {
            return;
        }
        queue.sent(pack);
        try {
            synchronized (o) {
                o.write(pack.buffer);
                o.flush();
            }
        } catch (IOException e) {
            drop(socket);
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** Connected, and the aircraft has answered lately. */
    public boolean isOK() {
        return isConnected() && System.currentTimeMillis() - lastRecv < OK_SPAN;
    }

    public void LOGD(String msg) {
        Log.d(TAG, msg);
    }

    public QueueBase getQueue() {
        return queue;
    }

    public RequestCallBackQueue getRequestCallBackQueue() {
        return requestCallBackQueue;
    }

    public DataRecordQueue getDataRecordQueue() {
        return dataRecordQueue;
    }

    /** Requests whose reply goes to a callback, found by seq and command id. */
    public static class RequestCallBackQueue {
        private final List<RequestCallBackModel> items = new ArrayList<RequestCallBackModel>();

        public synchronized void addItem(RequestCallBackModel item) {
            items.add(item);
        }

        public synchronized Object getCallBack(short seq, byte cmd) {
            RequestCallBackModel item = find(seq, cmd);
            return item == null ? null : item.mCallBack;
        }

        public synchronized void removeItem(short seq, byte cmd) {
            items.remove(find(seq, cmd));
        }

        private RequestCallBackModel find(short seq, byte cmd) {
            for (RequestCallBackModel item : items) {
                if (item.seqIdendify == seq && (item.cmdID & 0xff) == (cmd & 0xff)) {
                    return item;
                }
            }
            return null;
        }
    }

    /** Records waiting to be written to the day's log file, oldest first. */
    public static class DataRecordQueue {
        private final List<DataRecordModel> items = new ArrayList<DataRecordModel>();

        public synchronized int size() {
            return items.size();
        }

        public synchronized DataRecordModel getItem(int index) {
            return index < items.size() ? items.get(index) : null;
        }

        public synchronized void addItem(DataRecordModel item) {
            items.add(item);
        }

        public synchronized void removeItem(int index) {
            if (index < items.size()) {
                items.remove(index);
            }
        }

        /** The record as one line of the log file, "date type id data" in hex; null if it has no data. */
        public byte[] doPack(DataRecordModel item) {
            if (item.data == null) {
                return null;
            }
            String line = item.date + " " + item.type + " " + BytesUtil.byte2hex(new byte[]{item.id})
                    + " " + BytesUtil.byte2hex(item.data) + "\r\n";
            return BytesUtil.getBytes(line, "utf-8");
        }
    }
}
