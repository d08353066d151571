/*
 * STAND-IN: the system's screen-capture consent screen, which Robolectric doesn't have. It
 * gives the Intent that the consent screen hands an Activity once the user agrees, carrying a
 * binder that plays the system's projection service.
 */
package jp.co.telvezo.stubs;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

/**
 * 画面キャプチャの同意画面 (スタンドイン).
 */
public final class ScreenCaptureConsent {

    private ScreenCaptureConsent() {
    }

    /**
     * @return 同意した時に同意画面が返す Intent. MediaProjectionManager#getMediaProjection に渡す.
     */
    public static Intent grant() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION,
                new Projection());
    }

    // システムの projection サービス側. stop() で MediaProjection に停止を通知する.
    private static class Projection extends IMediaProjection.Stub {
        private IMediaProjectionCallback mCallback;

        @Override
        public synchronized void start(IMediaProjectionCallback callback) {
            mCallback = callback;
        }

        @Override
        public void stop() throws RemoteException {
            IMediaProjectionCallback callback;
            synchronized (this) {
                callback = mCallback;
                mCallback = null;
            }
            if (callback != null) {
                callback.onStop();
            }
        }

        @Override
        public boolean canProjectAudio() {
            return false;
        }

        @Override
        public boolean canProjectVideo() {
            return true;
        }

        @Override
        public boolean canProjectSecureVideo() {
            return false;
        }

        @Override
        public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        /**
         * registerCallback ignores its callback here, unlike the system service, which keeps it
         * for onStop; only the callback given to start() hears stop().
         */
        @Override
        public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override
        public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        /**
         * The cookie and task id setters do nothing here, so these always give null and -1, unlike
         * the system service, which returns what was set.
         */
        @Override
        public ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override
        public int getTaskId() {
            return -1;
        }

        @Override
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        }

        @Override
        public void setTaskId(int taskId) {
        }

        @Override
        public synchronized boolean isValid() {
            return mCallback != null;
        }

        @Override
        public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
