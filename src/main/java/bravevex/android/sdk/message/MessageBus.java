package bravevex.android.sdk.message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app's end of the message channel: packets that arrive are handed to its listener, and
 * packets passed to send() are kept in order in its outbox, which is what the channel delivers.
 */
public class MessageBus {

    private final BlockingQueue<Packet> outbox = new LinkedBlockingQueue<>();
    private final PacketListener listener;

    public MessageBus(PacketListener listener) {
        this.listener = listener;
    }

    public void send(Packet packet) {
        if (packet == null) {
            throw new IllegalArgumentException("packet is null");
        }
        outbox.offer(packet);
    }

    /**
     * Hands a packet that arrived on the channel to the listener.
     */
    public void receive(Packet packet) {
        listener.onReceive(this, packet);
    }

    /**
     * Takes the packets sent so far out of the outbox, oldest first.
     */
    public List<Packet> takeSent() {
        List<Packet> sent = new ArrayList<>();
        outbox.drainTo(sent);
        return sent;
    }
}
