/*
 * Stand-in for the device's screen capture (the system's consent screen and its media projection service), which
 * Robolectric does not give: consent() is the result the consent screen hands back when the user agrees, carrying a
 * projection token as the platform's MediaProjectionManager reads it. The token records whether the projection runs,
 * counts the virtual displays made from it, and stop() ends it as the system does, telling its callbacks. Only a
 * stand-in: nothing is captured.
 */
package stubs.norvavo;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenCaptureStandIn extends IMediaProjection.Stub {

    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    public volatile boolean running;
    public volatile int virtualDisplays;

    /** The consent screen's result data when the user agrees to the capture. */
    public Intent consent() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder());
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        running = true;
        callbacks.add(callback);
    }

    @Override
    public void stop() throws RemoteException {
        if (!running) {
            return;
        }
        running = false;
        for (IMediaProjectionCallback callback : callbacks) {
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

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return running;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
        virtualDisplays++;
    }
}
