/*
 * Callbacks for a socket connection: connect and disconnect notices, binary messages, coded
 * errors, log ids.
 */
package com.bytedance.speech.speechengine.net.ws;

public interface IWsListener {

    void onConnected(String s);

    void onMessage(byte[] data);

    void onDisconnected(String s);

    void onError(int code, String message);

    void onLogid(String logid);
}
