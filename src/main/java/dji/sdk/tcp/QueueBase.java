package dji.sdk.tcp;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply queue: one slot per command id. The link notes the seq of each request it sends
 * (sent); a reply (setMsg) answers the request of its command whose seq it carries, so a stale
 * reply to an earlier, timed-out request is never taken for the current one. A reply may arrive
 * before its waiter registers with addMsg: it is kept until getMeg takes it.
 */
public class QueueBase {
    public static class stMsg {
        public int cmd;
        public short seq;
        public boolean isResponse;
        public Object pack;
    }

    private static final int WAIT_MS = 100;
    private final Map<Integer, stMsg> msgs = new HashMap<Integer, stMsg>();
    private final Map<Integer, Short> sentSeq = new HashMap<Integer, Short>();

    /** Notes the request just sent. */
    public synchronized void sent(SendPack pack) {
        sentSeq.put(pack.cmd & 0xff, pack.seq);
    }

    /** Registers a wait for the reply to the last request of cmd, keeping one already here. */
    public synchronized void addMsg(int cmd) {
        cmd &= 0xff;
        if (!isAnswer(msgs.get(cmd))) {
            stMsg msg = new stMsg();
            msg.cmd = cmd;
            msgs.put(cmd, msg);
        }
    }

    /** Stores a reply in the slot of its command and wakes a waiting getMeg. */
    public synchronized void setMsg(RecvPack pack) {
        stMsg msg = new stMsg();
        msg.cmd = pack.cmd & 0xff;
        msg.seq = pack.seq;
        msg.isResponse = true;
        msg.pack = pack;
        msgs.put(msg.cmd, msg);
        notifyAll();
    }

    /**
     * Takes the reply to the last request of cmd, waiting a moment for it; null when it has not
     * come.
     */
    public synchronized stMsg getMeg(int cmd) {
        cmd &= 0xff;
        long end = System.currentTimeMillis() + WAIT_MS;
        long left;
        while (!isAnswer(msgs.get(cmd)) && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return isAnswer(msgs.get(cmd)) ? msgs.remove(cmd) : null;
    }

    private boolean isAnswer(stMsg msg) {
        return msg != null && msg.isResponse && Short.valueOf(msg.seq).equals(sentSeq.get(msg.cmd));
    }

    public synchronized void clear() {
        msgs.clear();
        sentSeq.clear();
    }
}
