package bravevex.lonicera.service.action;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;

/**
 * Action处理
 */
public interface ActionHandler {

    /**
     * 尝试处理消息，如果可以处理，返回true，不能处理，返回false
     *
     * @param bus    消息总线
     * @param packet 数据包
     */
    boolean tryHandle(MessageBus bus, Packet packet);

}
