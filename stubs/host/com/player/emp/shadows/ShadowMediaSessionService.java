// Host stand-in (test side): the system media session service, which Robolectric lacks.
package com.player.emp.shadows;

import android.content.pm.ParceledListSlice;
import android.media.session.*;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import java.lang.reflect.*;
import java.util.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

/**
 * Stand-in for the system media session service (MediaSessionRecord): each framework MediaSession gets an in-process
 * ISession/ISessionController pair instead of Robolectric's no-op deep proxy. Controller commands go to the session's
 * ISessionCallback (the real MediaSession posts them to its Callback's Handler); state set on the session is kept,
 * served to every MediaController of its token and pushed to their callbacks. SDK 35 hidden-API signatures.
 * Not bridged: volume/PlaybackInfo, media buttons.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {
  private static final Map<String, String> RENAMED = Map.of("sendCommand", "onCommand",
      "sendCustomAction", "onCustomAction", "skipToQueueItem", "onSkipToTrack");

  @Implementation
  protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
    // The tag and session info are dropped, so a controller's getTag() gets null here, while the
    // system service returns the tag the session was made with.
    return new Record(cbStub).session;
  }

  static final class Record implements InvocationHandler {
    final ISessionCallback cb;
    final Map<String, Object> state = new HashMap<>(); // ISessionController getter name -> value
    final List<ISessionControllerCallback> listeners = new ArrayList<>();
    final ISession session = proxy(ISession.class);
    final ISessionController controller = proxy(ISessionController.class);
    final Binder controllerBinder = new Binder(); // MediaSession.Token equals/hashCode use asBinder()

    Record(ISessionCallback cb) {
      this.cb = cb;
      controllerBinder.attachInterface(controller, ISessionController.class.getName());
    }

    private <T> T proxy(Class<T> c) {
      return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, this));
    }

    private Object set(String getter, Object value, String event) {
      state.put(getter, value);
      return event == null ? null : broadcast(event, value);
    }

    private Object broadcast(String event, Object... args) {
      for (Object l : new ArrayList<>(listeners)) call(ISessionControllerCallback.class, l, event, args);
      return null;
    }

    private static void call(Class<?> api, Object target, String name, Object... args) {
      for (Method m : api.getMethods()) {
        if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
        try { m.invoke(target, args); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
      }
    }

    @Override public Object invoke(Object proxy, Method m, Object[] a) {
      String n = m.getName();
      switch (n) {
        case "equals": return proxy == a[0];
        case "hashCode": return System.identityHashCode(proxy);
        // The session side has no binder here (null), unlike the system service's ISession.
        case "asBinder": return proxy == controller ? controllerBinder : null;
        // ISession: the session's side
        case "getController": return controller;
        case "setMetadata": return set("getMetadata", a[0], "onMetadataChanged");
        case "setPlaybackState": return set("getPlaybackState", a[0], "onPlaybackStateChanged");
        case "resetQueue": return set("getQueue", null, "onQueueChanged");
        case "getBinderForSetQueue": return new ParcelableListBinder<>(MediaSession.QueueItem.class,
            q -> set("getQueue", new ParceledListSlice<>(q), "onQueueChanged"));
        case "setQueueTitle": return set("getQueueTitle", a[0], "onQueueTitleChanged");
        case "setExtras": return set("getExtras", a[0], "onExtrasChanged");
        case "setFlags": return set("getFlags", (long) (int) a[0], null);
        case "setRatingType": return set("getRatingType", a[0], null);
        case "setLaunchPendingIntent": return set("getLaunchPendingIntent", a[0], null);
        case "sendEvent": return broadcast("onEvent", a);
        case "destroySession": broadcast("onSessionDestroyed"); listeners.clear(); return null;
        // ISessionController: every MediaController made from this session's token
        case "registerCallback": listeners.add((ISessionControllerCallback) a[1]); return null;
        case "unregisterCallback": listeners.remove(a[0]); return null;
        case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
        default:
      }
      if (proxy == controller && state.containsKey(n)) return state.get(n);
      if (proxy == controller && a != null && a[0] instanceof String) { // transport controls, sendCommand, ...:
        List<Object> args = new ArrayList<>(Arrays.asList(a));     // play(pkg, x..) -> onPlay(pkg, pid, uid, x..)
        args.addAll(1, List.of(Process.myPid(), Process.myUid()));
        call(ISessionCallback.class, cb, RENAMED.getOrDefault(n, "on" + Character.toUpperCase(n.charAt(0)) + n.substring(1)), args.toArray());
      }
      Class<?> r = m.getReturnType(); // everything else: null / 0 / false
      return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
    }
  }
}
