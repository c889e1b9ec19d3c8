package bravevex.android.sdk.message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app's end of the message channel: packets passed to send() are kept in order in its
 * outbox, which is what the channel delivers.
 */
public class MessageBus {

    private final BlockingQueue<Packet> outbox = new LinkedBlockingQueue<>();

    public void send(Packet packet) {
        if (packet == null) {
            throw new IllegalArgumentException("packet is null");
        }
        outbox.offer(packet);
    }
}
