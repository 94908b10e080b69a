package org.brarorio.svidetel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The permanent connection to the dispatch server. Every text that arrives goes to
 * AppManager.addMessage on the main thread, where the screens lay out what it changes.
 */
public class MyWebSocketClient extends WebSocketClient {
    Context context;

    public MyWebSocketClient(Context context, URI serverUri, Draft draft, int connectTimeout) {
        super(serverUri, draft, null, connectTimeout);
        this.context = context;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i("Websocket", "opened " + getURI());
    }

    @Override
    public void onMessage(String message) {
        new Handler(Looper.getMainLooper()).post(() -> AppManager.addMessage(message));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i("Websocket", "closed " + getURI() + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        Log.i("Websocket", "error " + ex.getMessage());
    }
}
