/*
 * Drives RemoteSupportTask end to end against a local OperatorServer and asserts the exact order
 * of its callbacks. Each test starts the task on a new thread with 10 ms retry intervals and a
 * relay endpoint on 127.0.0.1. It then blocks in Recorder.await until the expected events arrive
 * or a 10 second deadline fails the test. The cases cover a normal close, retries against a closed
 * port, a rejected session, abort, a lost session that is reopened, and proxy credentials
 * including the exclusion list.
 */
package jp.co.telvezo.oru.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.stubs.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteSupportTaskTest {
    /**
     * Deadline for every Recorder.await, so a missing event fails the test instead of hanging it.
     */
    private static final long TIMEOUT_MS = 10000;

    private OperatorServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new OperatorServer("session-1");
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    // onIdle 以外のコールバックを順に記録する.
    private static class Recorder implements RemoteSupportTask.ICallback {
        /**
         * Written from the task's thread and read by the test thread; add and await both
         * synchronize on the Recorder.
         */
        final List<String> mEvents = new ArrayList<>();

        synchronized void add(String event) {
            mEvents.add(event);
            // Wakes any await() so it counts the events again.
            notifyAll();
        }

        /**
         * Waits until event has been recorded at least count times. wait(left) releases the
         * monitor so add() can run, and the loop rechecks after every wake-up, including spurious
         * ones.
         */
        synchronized void await(String event, int count) throws InterruptedException {
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (Collections.frequency(mEvents, event) < count) {
                long left = deadline - System.currentTimeMillis();
                // fail() throws, so wait() is never reached with zero, which would wait forever,
                // or with a negative value, which throws.
                if (left <= 0) {
                    fail("no " + event + " in " + mEvents);
                }
                wait(left);
            }
        }

        @Override public void onStarted(RemoteSupportTask task) { add("onStarted"); }
        @Override public void onConnecting(RemoteSupportTask task, int tryingCount) { add("onConnecting"); }
        @Override public void onPeerSetup(RemoteSupportTask task, long objectId) { add("onPeerSetup"); }
        @Override public void onSessionOpened(RemoteSupportTask task, long objectId) { add("onSessionOpened"); }
        @Override public void onIdle(RemoteSupportTask task, long objectId) { }
        @Override public void onSessionClosed(RemoteSupportTask task, long objectId) { add("onSessionClosed"); }
        @Override public void onFailed(RemoteSupportTask task) { add("onFailed"); }
        @Override public void onDisconnected(RemoteSupportTask task, int tryingCount) { add("onDisconnected"); }
        @Override public void onAborted(RemoteSupportTask task) { add("onAborted"); }
        @Override public void onSessionClosedSuccessfully(RemoteSupportTask task, long objectId) { add("onSessionClosedSuccessfully"); }
        @Override public void onFatalErrorOccured(RemoteSupportTask task) { add("onFatalErrorOccured"); }
        @Override public void onStopped(RemoteSupportTask task) { add("onStopped"); }
    }

    private RemoteSupportTask start(Recorder recorder, int retryCount, int port, String sessionId,
            ProxyProperties proxy) {
        // No wait for an early abort and 10 ms between retries keep retrying tests fast. The same
        // fixed string is passed as the fourth argument in every test.
        RemoteSupportTask task = new RemoteSupportTask(new Config(retryCount, 0, 10),
                new OperatorEndPoint("127.0.0.1", port, true, sessionId), "ROOT PEM", proxy,
                recorder);
        new Thread(task).start();
        return task;
    }

    private List<String> finish(Recorder recorder) throws InterruptedException {
        // Only onStopped is awaited, and the whole list is then returned, because onStopped is the
        // last event in every sequence asserted.
        recorder.await("onStopped", 1);
        return recorder.mEvents;
    }

    @Test
    public void sessionOpensAndIsClosed() throws Exception {
        Recorder recorder = new Recorder();
        RemoteSupportTask task = start(recorder, 3, mServer.getPort(), "session-1", null);
        recorder.await("onSessionOpened", 1);
        // close() returns true while the session is open, and false once hasClosed() is true.
        assertTrue(task.close());
        assertEquals(List.of("onStarted", "onConnecting", "onPeerSetup", "onSessionOpened",
                "onSessionClosed", "onSessionClosedSuccessfully", "onStopped"), finish(recorder));
        assertTrue(task.hasClosed());
        assertFalse(task.close());
    }

    @Test
    public void unreachablePortFailsAfterRetries() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // so every connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Recorder recorder = new Recorder();
        start(recorder, 2, port, "session-1", null);
        // With retryCount 2 there are exactly two attempts, each ending in onDisconnected,
        // followed by onFailed.
        assertEquals(List.of("onStarted", "onConnecting", "onPeerSetup", "onDisconnected",
                "onConnecting", "onPeerSetup", "onDisconnected", "onFailed", "onStopped"),
                finish(recorder));
    }

    @Test
    public void rejectedSessionIsFatal() throws Exception {
        Recorder recorder = new Recorder();
        // retryCount 0 means unlimited, yet a session ID the server does not know ends the task at
        // once with onFatalErrorOccured and no retry.
        start(recorder, 0, mServer.getPort(), "unknown-session", null);
        assertEquals(List.of("onStarted", "onConnecting", "onPeerSetup", "onFatalErrorOccured",
                "onStopped"), finish(recorder));
    }

    @Test
    public void abortDuringSessionSaysBye() throws Exception {
        Recorder recorder = new Recorder();
        RemoteSupportTask task = start(recorder, 0, mServer.getPort(), "session-1", null);
        recorder.await("onSessionOpened", 1);
        // abort() returns true while the session is open, and the server must then receive a BYE
        // line within the deadline.
        assertTrue(task.abort());
        List<String> events = finish(recorder);
        assertEquals(List.of("onAborted", "onStopped"), events.subList(events.size() - 2,
                events.size()));
        assertTrue(mServer.awaitLine("BYE", TIMEOUT_MS));
    }

    @Test
    public void lostSessionIsOpenedAgainThenClosedByOperator() throws Exception {
        Recorder recorder = new Recorder();
        // 開いたセッションは試行回数を 1 に戻すので, 2 回目の試行で開き直せる.
        start(recorder, 2, mServer.getPort(), "session-1", null);
        recorder.await("onSessionOpened", 1);
        // Dropping the connection gives onSessionClosed and onDisconnected followed by a new
        // attempt. closeSessions() later ends the reopened session cleanly with
        // onSessionClosedSuccessfully.
        mServer.dropSessions();
        recorder.await("onSessionOpened", 2);
        mServer.closeSessions();
        assertEquals(List.of("onStarted", "onConnecting", "onPeerSetup", "onSessionOpened",
                "onSessionClosed", "onDisconnected", "onConnecting", "onPeerSetup",
                "onSessionOpened", "onSessionClosed", "onSessionClosedSuccessfully", "onStopped"),
                finish(recorder));
    }

    @Test
    public void proxyCredentials() throws Exception {
        // The proxy settings point at the server's own port, and requireProxyCredential makes it
        // demand this user and password.
        mServer.requireProxyCredential("user", "secret");
        int port = mServer.getPort();

        Recorder right = new Recorder();
        RemoteSupportTask task = start(right, 1, port,
                "session-1", new ProxyProperties("127.0.0.1", port, "user", "secret", null));
        right.await("onSessionOpened", 1);
        task.close();
        assertTrue(finish(right).contains("onSessionClosedSuccessfully"));

        Recorder wrong = new Recorder();
        // A wrong password is fatal even with retryCount 0, which is unlimited.
        start(wrong, 0, port, "session-1",
                new ProxyProperties("127.0.0.1", port, "user", "wrong", null));
        assertEquals(List.of("onStarted", "onConnecting", "onPeerSetup", "onFatalErrorOccured",
                "onStopped"), finish(wrong));

        // 除外リストにあるホストへはプロキシを通らない.
        Recorder excluded = new Recorder();
        task = start(excluded, 1, port, "session-1",
                new ProxyProperties("127.0.0.1", port, "user", "wrong", "example.com, 127.0.0.1"));
        excluded.await("onSessionOpened", 1);
        task.close();
        assertTrue(finish(excluded).contains("onSessionClosedSuccessfully"));
    }
}
