/*
 * Shows a caller's use of the library in two phases. First it runs a RemoteSupportTask on its own
 * thread against a local OperatorServer, printing every callback, waiting on latches for the
 * session to open and then closing it, and waiting for the task to stop. Then it takes the frame
 * buffer from an OdaContextMediaProjection session, scales and starts it, and shows a one-colour
 * screen. Finally it polls update() until it returns 0 and prints the captured bitmap's size and
 * first pixel.
 */
package jp.co.telvezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.telvezo.android.framebuffer.FrameBufferInfo;
import jp.co.telvezo.android.framebuffer.FrameBufferScaler;
import jp.co.telvezo.android.framebuffer.IFrameBufferFromBitmap;
import jp.co.telvezo.oda.lollipop.OdaContextMediaProjection;
import jp.co.telvezo.oru.task.Config;
import jp.co.telvezo.oru.task.RemoteSupportTask;
import jp.co.telvezo.oru.webapi.OperatorEndPoint;
import jp.co.telvezo.stubs.OperatorServer;
import jp.co.telvezo.stubs.ScreenCaptureConsent;
import jp.co.telvezo.stubs.StandInScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 呼び出し側のアプリの例: リモートサポートセッションを開いて閉じ, 画面を 1 フレーム取り込む.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSupportExample {
    /**
     * Released by onSessionOpened and onStopped respectively; each counts down from 1, so repeated
     * callbacks leave it at zero.
     */
    private final CountDownLatch mOpened = new CountDownLatch(1);
    private final CountDownLatch mStopped = new CountDownLatch(1);

    // 各コールバックを表示する.
    private final RemoteSupportTask.ICallback mCallback = new RemoteSupportTask.ICallback() {
        @Override public void onStarted(RemoteSupportTask task) { print("onStarted"); }
        @Override public void onConnecting(RemoteSupportTask task, int tryingCount) { print("onConnecting " + tryingCount); }
        @Override public void onPeerSetup(RemoteSupportTask task, long objectId) { print("onPeerSetup " + objectId); }
        @Override public void onSessionOpened(RemoteSupportTask task, long objectId) { print("onSessionOpened " + objectId); mOpened.countDown(); }
        @Override public void onIdle(RemoteSupportTask task, long objectId) { }
        @Override public void onSessionClosed(RemoteSupportTask task, long objectId) { print("onSessionClosed " + objectId); }
        @Override public void onFailed(RemoteSupportTask task) { print("onFailed"); }
        @Override public void onDisconnected(RemoteSupportTask task, int tryingCount) { print("onDisconnected " + tryingCount); }
        @Override public void onAborted(RemoteSupportTask task) { print("onAborted"); }
        @Override public void onSessionClosedSuccessfully(RemoteSupportTask task, long objectId) { print("onSessionClosedSuccessfully " + objectId); }
        @Override public void onFatalErrorOccured(RemoteSupportTask task) { print("onFatalErrorOccured"); }
        @Override public void onStopped(RemoteSupportTask task) { print("onStopped"); mStopped.countDown(); }
    };

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        try (OperatorServer operator = new OperatorServer("demo-session")) {
            // Config(3, 0, 500) means 3 retries, no wait for an early abort, and 500 ms between
            // tries, per Config's comments. The endpoint is the local server's port with no relay,
            // and uses the session ID the server was built with.
            RemoteSupportTask task = new RemoteSupportTask(new Config(3, 0, 500),
                    new OperatorEndPoint("127.0.0.1", operator.getPort(), false, "demo-session"),
                    "ROOT PEM", null, mCallback);
            // The task runs on its own thread while this thread waits on the latches.
            new Thread(task).start();
            // close() is tried only if the session opens within 10 seconds. The onStopped wait has
            // the same limit and its result is ignored, so the example goes on either way.
            if (mOpened.await(10, TimeUnit.SECONDS)) {
                print("close() -> " + task.close());
            }
            mStopped.await(10, TimeUnit.SECONDS);
        }

        Context context = RuntimeEnvironment.getApplication();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Needs the consent Intent, a Handler on the main looper and a MediaProjection.Callback.
        // In the projection tests, a null callback makes start() return -1.
        OdaContextMediaProjection oda = new OdaContextMediaProjection(context,
                ScreenCaptureConsent.grant(), new Handler(Looper.getMainLooper()),
                new MediaProjection.Callback() { });
        IFrameBufferFromBitmap frameBuffer = (IFrameBufferFromBitmap) oda.create().getFrameBuffer();
        // The scale comes from FrameBufferScaler for this WindowManager. start(0, ...) then begins
        // capture of display 0 into a fresh FrameBufferInfo.
        frameBuffer.setScale(FrameBufferScaler.getReasonableScale(wm));
        print("start() -> " + frameBuffer.start(0, new FrameBufferInfo()));

        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        // The shown screen matches the display's real size and is filled with #2080e0, so every
        // captured pixel should carry that one colour.
        Bitmap screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.rgb(0x20, 0x80, 0xe0));
        StandInScreen.show(screen);
        int result;
        // Any nonzero result is printed, and the main looper is idled so work posted to the
        // Handler runs before the next try. 0 means a frame was taken.
        while ((result = frameBuffer.update()) != 0) {
            print("update() -> " + result);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The bitmap is read only after update() has returned 0, so it holds a captured frame.
        Bitmap bitmap = frameBuffer.getBitmap();
        print("update() -> 0: captured " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + ", pixel(0,0) = #" + Integer.toHexString(bitmap.getPixel(0, 0)));
        // stop() ends this frame buffer. The static terminate() is what the projection tests show
        // stopping the MediaProjection.
        frameBuffer.stop();
        OdaContextMediaProjection.terminate();
    }
}
