/*
 * Runs PingTask, a minimal WebApiClientTask, against a loopback HttpServer that picks each reply
 * code from the request's running count, then checks which outcome callback fired. The fields
 * record what the server saw: mRequests counts every request in a test, and mUserAgent keeps the
 * latest User-Agent header. A handler can block on mRelease, which tearDown opens, so no request
 * is left hanging when the server stops. The tests cover first-try success, retry counts, abort
 * during a request, pausing before run, and proxy errors that get only one attempt.
 */
package jp.co.telvezo.oru.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.telvezo.net.proxy.ProxyProperties;
import jp.co.telvezo.oru.webapi.Client;
import jp.co.telvezo.oru.webapi.ServerConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebApiClientTaskTest {
    private static final String USER_AGENT = "PingTask/1.0";

    /**
     * Shared by every task in a test, so a second task's requests add to the first's
     * (retriesUntilTheRetryCount expects 3, then 5).
     */
    private final AtomicInteger mRequests = new AtomicInteger();
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private volatile String mUserAgent;
    private HttpServer mServer;

    // 呼び出し側のアプリが渡すタスクの例.
    private static class PingTask extends WebApiClientTask {
        /**
         * Volatile because the task thread writes it and the test thread reads it after join().
         */
        volatile String mResult;
        /**
         * -1 stands for "no response", which requestSucceeded() treats as failure.
         */
        private int mResponseCode = -1;

        PingTask(String baseUrl, int retryCount, ProxyProperties proxyProperties) {
            super(new ServerConfig(baseUrl), new Config(retryCount, 0, 10), USER_AGENT,
                    proxyProperties);
        }

        @Override
        protected Client.Request createRequest() {
            return mClient.newRequest("GET", "/ping", null);
        }

        @Override
        protected void doRequest() {
            Client.Request request;
            // Copies mRequest under mRequestLock and runs it outside the lock, so the lock is not
            // held for the whole HTTP round trip.
            synchronized (mRequestLock) {
                request = mRequest;
            }
            // A request whose execute() fails keeps the code at -1 instead of reading a code that
            // was never received.
            mResponseCode = request.execute() ? request.getResponseCode() : -1;
        }

        @Override
        protected boolean doRequestAborting() {
            doRequest();
            return true;
        }

        @Override
        protected boolean requestSucceeded() {
            // Only 200 counts as success; the 500 and 407 replies in the tests fall through to
            // failure.
            return mResponseCode == 200;
        }

        @Override protected void onSucceeded() { mResult = "onSucceeded"; }
        @Override protected void onFailed() { mResult = "onFailed"; }
        @Override protected void onAborted() { mResult = "onAborted"; }
        @Override protected void onRequiredProxyAuthetication() { mResult = "onRequiredProxyAuthetication"; }
        @Override protected void onUnresolvedProxyHost() { mResult = "onUnresolvedProxyHost"; }
    }

    // n 回目の要求に responder が返すコードで答えるサーバを立てて, そのベース URL を返す.
    private interface Responder {
        /**
         * n starts at 1 and counts requests across the whole test.
         */
        int codeFor(int n) throws InterruptedException;
    }

    private String serve(Responder responder) throws IOException {
        // Port 0 lets the system pick a free port, which the returned URL then reads back.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpHandler handler = (HttpExchange exchange) -> {
            mUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(responder.codeFor(mRequests.incrementAndGet()), -1);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the exchange is still closed below, so the client
                // sees a closed connection and no status.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        };
        mServer.createContext("/", handler);
        mServer.start();
        // The "/" context takes any path, so the task's "/ping" under "/api" reaches the handler.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api";
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping the server, so a handler still blocked in
        // abortStopsSlowRequest returns first.
        mRelease.countDown();
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    @Test
    public void succeedsOnFirstTry() throws Exception {
        PingTask task = new PingTask(serve(n -> 200), 3, null);
        task.run();
        assertEquals("onSucceeded", task.mResult);
        assertEquals(USER_AGENT, mUserAgent);
        assertEquals(1, mRequests.get());
    }

    @Test
    public void retriesUntilTheRetryCount() throws Exception {
        // Trace: requests 1 and 2 get 500 and request 3 gets 200, so enough succeeds on its third
        // try; tooFew's requests 4 and 5 both get 500, and it must give up before request 6, which
        // would get 200.
        String url = serve(n -> (n % 3 == 0) ? 200 : 500);
        PingTask enough = new PingTask(url, 3, null);
        enough.run();
        assertEquals("onSucceeded", enough.mResult);
        assertEquals(3, mRequests.get());

        PingTask tooFew = new PingTask(url, 2, null);
        tooFew.run();
        assertEquals("onFailed", tooFew.mResult);
        assertEquals(5, mRequests.get());
    }

    @Test
    public void abortStopsSlowRequest() throws Exception {
        CountDownLatch received = new CountDownLatch(1);
        PingTask task = new PingTask(serve(n -> {
            received.countDown();
            mRelease.await(30, TimeUnit.SECONDS);
            return 200;
        }), 0, null);
        Thread thread = new Thread(task);
        thread.start();
        // Waits until the server holds the request, so abort() lands while the request is in
        // progress.
        assertTrue(received.await(10, TimeUnit.SECONDS));
        assertTrue(task.abort());
        // A bounded join followed by isAlive() turns a task that ignores the abort into a failed
        // test instead of a hung one.
        thread.join(3000);
        assertFalse(thread.isAlive());
        assertEquals("onAborted", task.mResult);
    }

    @Test
    public void pauseHoldsTheTaskUntilResumeOrAbort() throws Exception {
        String url = serve(n -> 200);
        PingTask resumed = new PingTask(url, 1, null);
        assertTrue(resumed.pause());
        Thread thread = new Thread(resumed);
        thread.start();
        // The 300 ms window gives a paused task the chance to send a request; none may arrive.
        thread.join(300);
        assertEquals(0, mRequests.get());
        assertTrue(resumed.resume());
        thread.join(3000);
        assertEquals("onSucceeded", resumed.mResult);

        PingTask aborted = new PingTask(url, 1, null);
        aborted.pause();
        assertTrue(aborted.abort());
        // Once aborted, a paused task can no longer be resumed; running it must report onAborted
        // without sending anything, so the count stays at resumed's single request.
        assertFalse(aborted.resume());
        thread = new Thread(aborted);
        thread.start();
        thread.join(3000);
        assertEquals("onAborted", aborted.mResult);
        assertEquals(1, mRequests.get());
    }

    @Test
    public void proxyErrorsAreNotRetried() throws Exception {
        String proxyUrl = serve(n -> 407);
        // The loopback server plays the proxy and answers 407, so the target address is never
        // contacted and exactly one request arrives.
        int proxyPort = mServer.getAddress().getPort();
        PingTask authRequired = new PingTask("http://127.0.0.1:9/api", 3,
                new ProxyProperties("127.0.0.1", proxyPort, null, null, null));
        authRequired.run();
        assertEquals("onRequiredProxyAuthetication", authRequired.mResult);
        assertEquals(1, mRequests.get());

        PingTask unresolved = new PingTask(proxyUrl, 3,
                new ProxyProperties("no-such-proxy.invalid", 8080, "user", "secret", null));
        unresolved.run();
        assertEquals("onUnresolvedProxyHost", unresolved.mResult);
    }
}
