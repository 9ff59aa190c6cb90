package dji.sdk.tcp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import dji.sdk.tcp.vision.Commend;

import org.junit.Test;

/** The reply queue the synchronous camera calls wait on. */
public class QueueBaseTest {
    private static RecvPack reply(SendPack request) {
        return new RecvPack(SendPack.pack(request.seq, request.cmdType, request.cmd, (byte) 0, new byte[]{1}), true);
    }

    @Test
    public void aReplyAnswersOnlyTheRequestWhoseSeqItCarries() {
        QueueBase queue = new QueueBase();
        SendPack first = Commend.mobile_request_camera((byte) 0x11, new byte[1]);
        queue.sent(first);
        RecvPack fast = reply(first);
        queue.setMsg(fast); // before the caller registers its wait
        queue.addMsg(0x11);
        assertSame(fast, queue.getMeg(0x11).pack);

        SendPack second = Commend.mobile_request_camera((byte) 0x11, new byte[1]);
        queue.sent(second);
        queue.addMsg(0x11);
        queue.setMsg(reply(first)); // a late second answer to the first request
        assertNull(queue.getMeg(0x11));
    }
}
