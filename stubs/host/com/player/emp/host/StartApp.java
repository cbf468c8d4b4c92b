/*
 * Runs one app start under Robolectric: SplashActivity's next started intent opens
 * MusicPlayerActivity, then after Host.idle the tab titles and each row's title and description
 * are printed, taken from the first RecyclerView that findList's depth-first search finds in the
 * pager's first fragment.
 */
package com.player.emp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.player.emp.R;
import com.player.emp.ui.MusicPlayerActivity;
import com.player.emp.ui.SplashActivity;
import com.player.emp.ui.adapters.FragmentCachePagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's start on its host (README): Robolectric launches SplashActivity with the storage
 * permission granted, on Wi-Fi, with the sample library, the bound MusicService and the image
 * service stand-in, follows it to the music player and prints what the screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("emp-start").toFile();
        ImageServiceStandIn images = Host.install(dir);

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, next).setup().get();
        Host.idle();

        System.out.println("Screen: " + player.getClass().getSimpleName());
        TabLayout tabs = (TabLayout) player.findViewById(R.id.tabLayout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "" : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println("Tabs: " + titles);
        System.out.println("Tracks tab:");
        ViewPager pager = (ViewPager) player.findViewById(R.id.pager);
        RecyclerView list = findList(((FragmentCachePagerAdapter) pager.getAdapter()).getFragment(0).getView());
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        images.stop();
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
