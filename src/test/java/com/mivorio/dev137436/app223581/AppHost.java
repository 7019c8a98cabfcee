package com.mivorio.dev137436.app223581;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.station.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android that Robolectric leaves out: it runs each service the app starts, one
 * instance a class, binds the app's bound services to real instances, and lets MediaPlayer know
 * the station's tracks.
 */
final class AppHost {
    static final String STATION = "http://localhost:" + StationServer.DEFAULT_PORT;
    private static StationServer station;
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AppHost() {
        // Each test is a new process: drop the previous test's LocalBroadcastManager and the receivers
        // its activities left registered (a support-library singleton that Robolectric does not reset).
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bind(new Intent("com.mivorio.dev137436.app223581.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        // playTrack may bind with its PLAY intent too, but a PLAY the app starts must reach the service: no bind to skip.
        Intent play = new Intent("com.mivorio.dev137436.app223581.audio.action.PLAY", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play, new ComponentName(app, AudioService.class), service(AudioService.class).onBind(play));
        for (String url : new String[]{STATION + "/stream", STATION + "/files/track1.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT));
    }

    /** Starts the station stand-in once for all tests; a station already on the port serves as well. */
    static synchronized void startStation() throws IOException {
        if (station == null) {
            try {
                station = StationServer.start(StationServer.DEFAULT_PORT);
            } catch (BindException inUse) {
                station = null;
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    private void bind(Intent intent, Class<? extends Service> cls) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** Delivers every intent the app started a service with, as Android would, until none is left. */
    void run() {
        idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (isBindIntent(next)) {
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                service(cls);
                services.get(cls).withIntent(next).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Robolectric lists a bind among the started services; Android starts nothing for it. */
    private boolean isBindIntent(Intent intent) {
        for (Intent bound : bindIntents) {
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs what every looper holds, the main one last. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs started services and loopers until the condition holds, for at most ten seconds. */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            run();
        }
    }
}
