/*
 * Stand-in for the streaming speech recogniser, which runs on the ByteDance speech engine that
 * this build does not have. It takes the engine's connection events through IWsListener; with no
 * engine, start() reports that the engine cannot be reached and no text is ever recognised.
 */
package bravevex.lonicera.ai.asst;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.speech.speechengine.net.ws.IWsListener;

public class SpeechRecognizer implements IWsListener {

    public interface Listener {
        void onStart();

        void onPartialResult(String text);

        void onResult(String text);

        void onError(int errorCode, String errorMessage);

        void onStop();

        void onVolumeChanged(double volume);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean listening;

    public static SpeechRecognizer create(Context context) {
        return new SpeechRecognizer();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isListening() {
        return listening;
    }

    public void start() {
        if (listening) {
            return;
        }
        onConnected(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                SpeechRecognizer.this.onError(-1, "Speech engine unavailable");
            }
        });
    }

    public void stop() {
        if (listening) {
            onDisconnected(null);
        }
    }

    public void release() {
        stop();
        listener = null;
    }

    @Override
    public void onConnected(String s) {
        listening = true;
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void onMessage(byte[] data) {
        if (listener != null && data != null) {
            listener.onPartialResult(new String(data));
        }
    }

    @Override
    public void onDisconnected(String s) {
        listening = false;
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void onError(int code, String message) {
        if (!listening) {
            return;
        }
        listening = false;
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    @Override
    public void onLogid(String logid) {
    }
}
