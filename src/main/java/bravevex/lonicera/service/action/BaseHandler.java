/*
 * Gives action handlers a shared pattern: tryHandle compares the packet action with getAction,
 * ignoring case, and on a match runs process and claims the packet by returning true. sendReply
 * turns the incoming packet itself into the response, setting type, result, current time and
 * status 1, and sends it back on the bus, so a reply reuses the request packet.
 */
package bravevex.lonicera.service.action;

import bravevex.android.sdk.message.MessageBus;
import bravevex.android.sdk.message.Packet;
import bravevex.lonicera.LoniceraApplication;

/**
 * 基本的消息Action处理
 */
public abstract class BaseHandler implements ActionHandler {
    protected final LoniceraApplication application;

    public BaseHandler(LoniceraApplication application) {
        this.application = application;
    }

    /**
     * 获取消息action
     */
    public abstract String getAction();

    /**
     * 处理具体消息
     *
     * @param bus    消息总线
     * @param packet 数据包
     */
    public abstract void process(MessageBus bus, Packet packet);

    @Override
    public boolean tryHandle(MessageBus bus, Packet packet) {
        // A null getAction makes equalsIgnoreCase return false, so a handler like that never
        // matches here.
        if (packet.getAction().equalsIgnoreCase(getAction())) {
            process(bus, packet);
            return true;
        }

        return false;
    }

    /**
     * 回复消息
     *
     * @param bus    消息总线
     * @param packet 数据包
     * @param reply  回复的内容
     */
    public void sendReply(MessageBus bus, Packet packet, String reply) {
        packet.setType(Packet.Type.RESPONSE);
        packet.setResult(reply);
        packet.setTime(System.currentTimeMillis());
        packet.setStatus(1);
        bus.send(packet);
    }

    /**
     * 回复"ok"
     *
     * @param bus    消息总线
     * @param packet 数据包
     */
    public void replyOk(MessageBus bus, Packet packet) {
        sendReply(bus, packet, "ok");
    }

}
