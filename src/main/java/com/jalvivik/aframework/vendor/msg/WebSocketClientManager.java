/*
 * Keeps one socket to the message server for the whole app. Every socket callback first checks
 * whether its socket is still the current one, so events from a replaced or logged-out socket are
 * ignored. The alias is sent each time a socket opens, and whenever setAlias is called while the
 * socket is connected.
 */
package com.jalvivik.aframework.vendor.msg;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The socket to the message server. Messages come as {"type":int,"data":{...}} and go to the
 * listeners on the socket's thread; type -1 ("logged in elsewhere") goes to reLoginListenner.
 * A dropped connection is opened again a few seconds later, until loginOut().
 */
public class WebSocketClientManager {

    private static final String TAG = "WebSocketClientManager";
    private static final int TYPE_RELOGIN = -1;
    private static final long RECONNECT_DELAY = 3000;

    private static WebSocketClientManager ourInstance = new WebSocketClientManager();

    public static WebSocketClientManager getInstance() {
        return ourInstance;
    }

    public OnReLoginListenner reLoginListenner;

    private final List<OnMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final Timer timer = new Timer(TAG, true);
    private String url;
    private String alias;
    /** The current socket; null after loginOut(). */
    private volatile WebSocketClient client;

    /**
     * Opens a socket only when none exists. While one exists, a new url is just stored, and the
     * next reopen uses it.
     */
    public synchronized void connect(String url) {
        this.url = url;
        if (client == null) {
            open();
        }
    }

    public synchronized void loginOut() {
        // The customer has logged out: the next socket carries no alias until one is set again.
        alias = null;
        if (client != null) {
            // client is cleared before close, so the closing socket's onClose finds it is no
            // longer current and schedules no reopen.
            WebSocketClient closing = client;
            client = null;
            closing.close();
        }
    }

    public void addListener(OnMessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnMessageListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListener() {
        listeners.clear();
    }

    /** Names this socket's customer to the server, now if connected, else on the next connect. */
    synchronized void setAlias(String alias) {
        this.alias = alias;
        if (client != null && client.isOpen()) {
            sendAlias();
        }
    }

    /**
     * Callers must hold this object's lock, as connect and the reopen task both do, so the client
     * field cannot be replaced by two threads at once.
     */
    private void open() {
        client = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                opened(this);
            }

            @Override
            public void onMessage(String message) {
                if (client == this) {
                    dispatch(JSON.parseObject(message));
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                closed(this);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "message socket: " + e);
            }
        };
        client.connect();
    }

    private synchronized void opened(WebSocketClient socket) {
        // A socket that opens after loginOut, or after it was replaced, is closed at once instead
        // of receiving the alias.
        if (socket != client) {
            socket.close();
        } else if (alias != null) {
            sendAlias();
        }
    }

    private synchronized void closed(final WebSocketClient socket) {
        // A close from a stale socket is ignored, including the one loginOut closed, so only the
        // current socket's close leads to a reopen.
        if (socket != client) {
            return;
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This is checked again under the lock after the 3000 ms delay. If loginOut ran in
                // between, with or without a later connect, socket no longer equals client and
                // this reopen is dropped.
                synchronized (WebSocketClientManager.this) {
                    if (socket == client) {
                        open();
                    }
                }
            }
        }, RECONNECT_DELAY);
    }

    /**
     * Runs under the lock, from setAlias or opened. If the socket closed in the meantime the send
     * fails quietly, and opened sends the alias again once a reopened socket connects.
     */
    private void sendAlias() {
        JSONObject json = new JSONObject();
        json.put("alias", alias);
        try {
            client.send(json.toJSONString());
        } catch (WebsocketNotConnectedException e) {
            // closed meanwhile: the alias goes again on the next connect
        }
    }

    private void dispatch(JSONObject message) {
        // A missing type reads as 0 and a missing data as null; the listeners receive them as they
        // are.
        int type = message.getIntValue("type");
        JSONObject data = message.getJSONObject("data");
        if (type == TYPE_RELOGIN) {
            // The public field is read once into a local, so a concurrent change cannot null it
            // between the check and the call. A relogin message never reaches the other listeners.
            OnReLoginListenner listener = reLoginListenner;
            if (listener != null) {
                listener.onRelogin();
            }
            return;
        }
        for (OnMessageListener listener : listeners) {
            listener.onMessageRecived(type, data);
        }
    }

    public interface OnMessageListener {
        void onMessageRecived(int type, JSONObject data);
    }

    public interface OnReLoginListenner {
        void onRelogin();
    }
}
