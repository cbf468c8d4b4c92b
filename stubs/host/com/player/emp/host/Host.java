/*
 * Builds the device surroundings under Robolectric from fixed data: six songs with one cover
 * image, Wi-Fi, a local image server, freshly loaded Preferences and a MusicService binder
 * registered by hand. Unlike a device, it delivers startService intents only when
 * deliverServiceCommands is called.
 */
package com.player.emp.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;

import com.player.emp.MusicService;
import com.player.emp.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * Stand-in for the parts a device plays around the app under Robolectric, its host: the sample
 * music library in the MediaStore stand-in (with the player's media info for each file), the
 * MusicService binding, the network type and the online image service stand-in. Used by the
 * start (StartApp) and the tests.
 */
public final class Host {

    public static final String FIRST_LIGHT_ART = "first_light.png";

    private static ServiceController<MusicService> service;

    private Host() {
    }

    /**
     * Everything the start has around the app: Wi-Fi, the image service with its images, the
     * sample library, the bound MusicService and the storage permission granted. Files go to dir.
     */
    public static ImageServiceStandIn install(File dir) throws IOException {
        useNetwork(ConnectivityManager.TYPE_WIFI);
        ImageServiceStandIn images = startImageService(new File(dir, "images"));
        installSampleLibrary(new File(dir, "art"));
        restartPreferences();
        bindMusicService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return images;
    }

    /**
     * The example's own sample: two albums of Aria Lane (one with embedded art), one of The Quiet
     * Hours without art, and a song of an unknown artist in the Download folder.
     */
    public static MediaStoreStandIn installSampleLibrary(File artDir) throws IOException {
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        String art = writeImage(new File(artDir, FIRST_LIGHT_ART), new Color(230, 120, 30)).getPath();
        song(store, 1, "Blue Morning", "Aria Lane", "First Light", 1, 201000, "/sdcard/Music/Aria Lane/First Light/01 Blue Morning.mp3", 2019, Arrays.asList("Pop"), art);
        song(store, 2, "Silver Road", "Aria Lane", "First Light", 2, 185000, "/sdcard/Music/Aria Lane/First Light/02 Silver Road.mp3", 2019, Arrays.asList("Pop"), art);
        song(store, 3, "Night Train", "The Quiet Hours", "City Lights", 1, 240000, "/sdcard/Music/The Quiet Hours/City Lights/01 Night Train.mp3", 2021, Arrays.asList("Rock", "Blues"), null);
        song(store, 4, "Harbor", "The Quiet Hours", "City Lights", 2, 198000, "/sdcard/Music/The Quiet Hours/City Lights/02 Harbor.mp3", 2021, Arrays.asList("Rock"), null);
        song(store, 5, "Paper Boats", "Aria Lane", "Small Rooms", 1, 176000, "/sdcard/Music/Aria Lane/Small Rooms/01 Paper Boats.mp3", 2022, Collections.<String>emptyList(), null);
        song(store, 6, "Field Recording", "<unknown>", "Download", 0, 90000, "/sdcard/Download/Field Recording.mp3", 0, Collections.<String>emptyList(), null);
        return store;
    }

    private static void song(MediaStoreStandIn store, long id, String title, String artist, String album, int track,
                             long duration, String path, int year, java.util.List<String> genres, String art) {
        store.addSong(id, title, artist, album, track, duration, path, year, genres, art);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
    }

    /**
     * Starts the image service stand-in on a folder holding an image of Aria Lane and the cover of
     * The Quiet Hours' City Lights, and points the app's setting at it.
     */
    public static ImageServiceStandIn startImageService(File folder) throws IOException {
        writeImage(new File(folder, "Aria Lane.png"), new Color(40, 90, 200));
        writeImage(new File(folder, "The Quiet Hours - City Lights.png"), new Color(30, 160, 70));
        ImageServiceStandIn service = new ImageServiceStandIn(folder);
        service.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("image_service_url", service.getBaseUrl()).commit();
        return service;
    }

    /**
     * A new process's settings: the app's Preferences singleton outlives a test on the host, so it
     * is dropped and loaded again, as EmpApplication does at start.
     */
    public static Preferences restartPreferences() {
        try {
            Field instance = Preferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Preferences.getInstance().load(RuntimeEnvironment.getApplication());
        return Preferences.getInstance();
    }

    /**
     * The system's binding of MusicService: Robolectric hands back no binder by itself.
     */
    public static ServiceController<MusicService> bindMusicService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MusicService.class).create();
        IBinder binder = service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);
        return service;
    }

    /**
     * The system's delivery of the app's startService calls to the bound MusicService.
     */
    public static void deliverServiceCommands() {
        Intent intent;
        int startId = 1;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, startId++);
        }
        idle();
    }

    /**
     * ConnectivityManager.TYPE_WIFI or TYPE_MOBILE.
     */
    public static void useNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File writeImage(File file, Color color) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ImageIO.write(image, "png", file);
        return file;
    }
}
