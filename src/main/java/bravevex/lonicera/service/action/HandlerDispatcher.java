/*
 * Routes each received packet through the registered handlers in the order they were added,
 * stopping at the first whose tryHandle returns true. Registration and dispatch are synchronized
 * on the dispatcher, so handlers run for one packet at a time.
 */
package bravevex.lonicera.service.action;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.android.sdk.message.PacketListener;

/**
 * 特定Action对应的处理类的分发
 */
public class HandlerDispatcher extends PacketListener {
    private List<ActionHandler> handlers = new ArrayList<>();

    public HandlerDispatcher() {

    }

    /**
     * 添加消息Action的处理类
     */
    public synchronized void addHandler(ActionHandler handler) {
        if (handler == null)
            throw new IllegalArgumentException("handler is null");

        // Duplicates, judged by equals, are ignored so a handler does not run twice for one
        // packet.
        if (handlers.contains(handler))
            return;
        handlers.add(handler);
    }

    @Override
    public synchronized void onReceive(MessageBus bus, Packet packet) {
        super.onReceive(bus, packet);

        if (handlers.isEmpty())
            return;

        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i).tryHandle(bus, packet))
                return;
        }
    }

}
