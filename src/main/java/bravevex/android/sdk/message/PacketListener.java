package bravevex.android.sdk.message;

/**
 * Receives the packets that arrive on a message bus. The default does nothing; subclasses handle
 * the packets they know.
 */
public class PacketListener {

    public void onReceive(MessageBus bus, Packet packet) {
    }
}
