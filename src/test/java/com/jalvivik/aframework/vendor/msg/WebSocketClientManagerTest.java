/*
 * Tests, against a running Backend, that the WebSocket message manager delivers pushes for the
 * customer alias to its registered listeners. They also check that it reports a login on another
 * device through its relogin listener, and that it receives nothing between loginOut and the next
 * connect. Each test registers listeners, connects to the message server URL from BaseSettings,
 * sets the alias, then relies on pushUntilReceived, which keeps pushing because the server learns
 * the alias late. The manager is one shared instance, so the @After step clears its connection and
 * listeners for the next test.
 */
package com.jalvivik.aframework.vendor.msg;

import com.alibaba.fastjson.JSONObject;
import com.jalvivik.aframework.config.BaseSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import testing.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientManagerTest {

    private static final String PHONE = "13812345678";
    private static final String CUSTOMER = "cus001";

    /**
     * Keeps each received message as "type msg" in a copy-on-write list, so the test thread can
     * read it while callbacks add to it.
     */
    static class Recorder implements WebSocketClientManager.OnMessageListener {
        final List<String> got = new CopyOnWriteArrayList<>();

        @Override
        public void onMessageRecived(int type, JSONObject data) {
            // For example, type 10 with msg "X" is stored as "10 X", the form that
            // pushUntilReceived and the asserts compare against.
            got.add(type + " " + data.getString("msg"));
        }
    }

    /**
     * The same singleton in every test, which is why closeSocket must undo everything a test set
     * on it.
     */
    private final WebSocketClientManager manager = WebSocketClientManager.getInstance();
    private Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start();
        backend.reset();
    }

    @After
    public void closeSocket() {
        manager.loginOut();
        manager.removeAllListener();
        // The relogin listener is a plain field, so it is nulled here or a counter from one test
        // would keep counting in the next.
        manager.reLoginListenner = null;
    }

    @Test
    public void pushToTheCustomerReachesEveryListener() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder removed = new Recorder();
        manager.addListener(first);
        manager.addListener(removed);
        manager.addListener(second);
        // The removed listener sat between the other two, so this checks that removal does not
        // disturb its neighbours.
        manager.removeListener(removed);
        manager.connect(BaseSettings.getInstance().getMsgServerUrl());
        AntMsgUtil.setAlias(CUSTOMER);

        // Only the second listener is awaited, and pushes may repeat, so the first listener's
        // earliest entry at index 0 is the one compared.
        pushUntilReceived(second, 10, "司机已接单");
        assertEquals("10 司机已接单", first.got.get(0));
        // It must stay empty through every repeated push.
        assertEquals("[]", removed.got.toString());
    }

    @Test
    public void loggingInAgainElsewhereFiresOnRelogin() throws Exception {
        final AtomicInteger relogins = new AtomicInteger();
        manager.reLoginListenner = new WebSocketClientManager.OnReLoginListenner() {
            @Override
            public void onRelogin() {
                relogins.incrementAndGet();
            }
        };
        Recorder recorder = new Recorder();
        manager.addListener(recorder);
        manager.connect(BaseSettings.getInstance().getMsgServerUrl());
        AntMsgUtil.setAlias(CUSTOMER);
        // Waiting for a delivered push proves the server knows the alias before the other login
        // happens.
        pushUntilReceived(recorder, 12, "连上了");

        AppDriver.loginElsewhere(backend, PHONE);

        // Polls every 50 ms, for up to 10 seconds, for the relogin callback.
        long deadline = System.currentTimeMillis() + 10000;
        while (relogins.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(1, relogins.get());
        // The relogin reaches only reLoginListenner: no entry containing -1 reached the ordinary
        // listener.
        assertFalse(recorder.got.toString().contains("-1"));
    }

    @Test
    public void loginOutClosesAndConnectOpensAgain() throws Exception {
        Recorder recorder = new Recorder();
        manager.addListener(recorder);
        manager.connect(BaseSettings.getInstance().getMsgServerUrl());
        AntMsgUtil.setAlias(CUSTOMER);
        pushUntilReceived(recorder, 10, "第一条");

        manager.loginOut();
        Thread.sleep(1000); // the close handshake on loopback
        // Pushed while the socket is closed; the assert at the end checks that it never arrives,
        // even after the reconnect.
        backend.push(CUSTOMER, 7, message("关掉后"));
        manager.connect(BaseSettings.getInstance().getMsgServerUrl());
        AntMsgUtil.setAlias(CUSTOMER);

        // A new type, 24, keeps the wait from being met by the earlier type-10 message.
        pushUntilReceived(recorder, 24, "重连后");
        assertFalse(recorder.got.contains("7 关掉后"));
    }

    /** Pushes until the listener has it: the server learns the alias a moment after it is sent. */
    private void pushUntilReceived(Recorder recorder, int type, String msg) throws InterruptedException {
        // Pushes every 200 ms for up to 10 seconds, so a listener may record several copies of the
        // same message.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            backend.push(CUSTOMER, type, message(msg));
            Thread.sleep(200);
            if (recorder.got.contains(type + " " + msg)) {
                return;
            }
        }
        fail("no message " + type + " " + msg + " in " + recorder.got);
    }

    /**
     * Builds the payload with the single "msg" key that Recorder reads.
     */
    private static JSONObject message(String msg) {
        JSONObject data = new JSONObject();
        data.put("msg", msg);
        return data;
    }
}
