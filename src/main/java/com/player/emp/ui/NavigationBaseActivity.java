/*
 * Gives each screen built on it a toolbar, an optional navigation drawer, a cast button with a
 * one-time intro hint, and App Indexing start and end calls. Subclasses set their content view and
 * then call setupToolbarAndDrawer, which finds the toolbar and drawer and wires the drawer
 * listener; the toolbar field must be set this way before setTitle or the cast availability
 * callback runs. Tapping a drawer item only records selectedNavItemId and closes the drawer; the
 * drawer-closed callback then starts the matching activity with a fade animation and finishes this
 * one. The cast consumer and the back-stack listener are registered in onResume and removed in
 * onPause, and the back-stack listener keeps the drawer indicator in step with the fragment back
 * stack.
 */
package com.player.emp.ui;

import android.app.ActivityOptions;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.widgets.IntroductoryOverlay;
import com.player.emp.R;
import com.player.emp.util.LogHelper;
import com.player.emp.util.Preferences;

/**
 * Base activity which controls navigation, sets up cast and App Indexing.
 */
public abstract class NavigationBaseActivity extends AppCompatActivity {

    static private final String LOG_TAG = LogHelper.makeLogTag(NavigationBaseActivity.class);

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    private VideoCastManager castManager;

    private Toolbar toolbar;

    private MenuItem mediaRouteMenuItem;

    private GoogleApiClient apiClient;

    private boolean setupDone;

    /**
     * Item id picked in the drawer, held until the drawer has finished closing; -1 means nothing
     * was picked, so onDrawerClosed only navigates after a real selection.
     */
    private int selectedNavItemId = -1;

    /**
     * Registered with the cast manager only between onResume and onPause, so its callbacks reach
     * this activity only while it is resumed.
     */
    private final VideoCastConsumerImpl castConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onConnected() {
        }

        @Override
        public void onCastAvailabilityChanged(boolean visible) {
            // When cast devices become available, it waits 1000 ms so the route button can appear
            // in the menu, then shows the intro overlay only if that menu item is visible; the
            // item comes from onCreateOptionsMenu.
            if (visible) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaRouteMenuItem.isVisible()) {
                            LogHelper.logDebug(LOG_TAG, "Cast Icon is visible");
                            showCastIntroOverlay();
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public void onConnectionSuspended(int reason) {
            LogHelper.logDebug(LOG_TAG, "onConnectionSuspended() was called with cause: ",
                    reason);
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
            LogHelper.logDebug(LOG_TAG, "onFailed ", resourceId, " status ", statusCode);
        }

    };

    /**
     * A tap only marks the item and closes the drawer; the navigation itself happens in
     * drawerListener.onDrawerClosed, so the new screen opens after the close animation. The
     * initially checked item follows the runtime class, so a subclass of MusicPlayerActivity also
     * checks the all-music entry.
     */
    private void setupNavigationView(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                selectedNavItemId = menuItem.getItemId();
                drawerLayout.closeDrawers();
                return true;
            }
        });
        if (MusicPlayerActivity.class.isAssignableFrom(getClass())) {
            navigationView.setCheckedItem(R.id.navigation_allmusic);
        } else if (PlaceholderActivity.class.isAssignableFrom(getClass())) {
            navigationView.setCheckedItem(R.id.navigation_playlists);
        } else if (SettingsActivity.class.isAssignableFrom(getClass())) {
            navigationView.setCheckedItem(R.id.navigation_settings);
        } else if (AboutActivity.class.isAssignableFrom(getClass())) {
            navigationView.setCheckedItem(R.id.navigation_about);
        }

    }

    /**
     * Fills the drawer header with the current track's art, title and artist, but only when a
     * media controller exists, has metadata and reports STATE_PLAYING; otherwise the header keeps
     * what it showed before. Called on every drawer slide and state change, so it runs many times
     * per drag.
     */
    private void updateNavHeader() {
        MediaControllerCompat controller = getSupportMediaController();
        if (controller != null && controller.getMetadata() != null) {
            MediaMetadataCompat metadata = controller.getMetadata();
            if (controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                NavigationView navigationView = getNavigationView();
                ImageView background = (ImageView) navigationView.findViewById(R.id.header_background);
                TextView title = (TextView) navigationView.findViewById(R.id.header_title);
                TextView artist = (TextView) navigationView.findViewById(R.id.header_artist);
                String path = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                Uri uri = Uri.parse(path);
                if (navigationView != null) {
                    // The album art URI is loaded through Glide as a center-cropped bitmap with no
                    // fade-in.
                    Glide.with(getApplicationContext()).load(uri.toString()).asBitmap()
                            .centerCrop().dontAnimate().into(background);
                }
                title.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                artist.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            }
        }
    }

    /**
     * The overlay is built only when the cast menu item's action view really is a
     * MediaRouteButton; setSingleTime limits the hint to a single showing, so later availability
     * changes do not repeat it.
     */
    private void showCastIntroOverlay() {
        View view = toolbar.getMenu().findItem(R.id.media_route_menu_item).getActionView();
        if (view != null && view instanceof MediaRouteButton) {
            new IntroductoryOverlay.Builder(this)
                    .setMenuItem(mediaRouteMenuItem)
                    .setTitleText(R.string.touch_to_cast)
                    .setSingleTime()
                    .build()
                    .show();
        }
    }

    /**
     * Sets up the toolbar and, if the layout has one, the navigation drawer.
     * Subclasses call this after setting their content view.
     */
    protected void setupToolbarAndDrawer() {
        // A missing toolbar is a hard failure because setTitle and showCastIntroOverlay both use
        // this field.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            throw new IllegalStateException(
                    "Layout is required to include a Toolbar with id 'toolbar'");
        }
        toolbar.inflateMenu(R.menu.main);

        // Layouts without drawer_layout get only the action bar; drawerToggle then stays null, and
        // every drawer-related path in this class checks for that.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (navigationView == null) {
                throw new IllegalStateException(
                        "Layout requires a NavigationView with id 'nav_view'");
            }
            // The toggle ties the drawer to the toolbar's home icon, which shows the hamburger and
            // opens or closes the drawer.
            drawerToggle = new ActionBarDrawerToggle(this,
                    drawerLayout,
                    toolbar,
                    R.string.open_content_drawer,
                    R.string.close_content_drawer);

            drawerLayout.setDrawerListener(drawerListener);
            setupNavigationView(navigationView);
            setSupportActionBar(toolbar);
            // Called after setSupportActionBar because syncDrawerIndicator changes the support
            // action bar's home settings.
            syncDrawerIndicator();
        } else {
            setSupportActionBar(toolbar);
        }

        setupDone = true;
    }

    public NavigationView getNavigationView() {
        return (NavigationView) findViewById(R.id.nav_view);
    }

    /**
     * Syncs the state of the drawer indicators with the back stack. Call this method whenever
     * you add or remove entries from the back stack. If you don't want the drawer indicator to ever
     * show up as an arrow, override this method with an empty implementation.
     */
    protected void syncDrawerIndicator() {
        boolean reallyAtRoot;
        if (drawerToggle != null) {
            // Example: with one fragment on the back stack, reallyAtRoot is false, so the
            // hamburger is turned off and home shows as an Up arrow, which onOptionsItemSelected
            // routes to onBackPressed.
            reallyAtRoot = (getFragmentManager().getBackStackEntryCount() == 0);
            drawerToggle.setDrawerIndicatorEnabled(reallyAtRoot);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(!reallyAtRoot);
                getSupportActionBar().setDisplayHomeAsUpEnabled(!reallyAtRoot);
                getSupportActionBar().setHomeButtonEnabled(!reallyAtRoot);
            }
            // At root, syncState redraws the hamburger to match whether the drawer is currently
            // open or closed.
            if (reallyAtRoot) {
                drawerToggle.syncState();
            }
        }
    }

    // App Indexing action describing this page
    public Action buildAppIndexAction() {
        // Built afresh both for start in onStart and for end in onStop, with the same fixed name
        // and URL, so both calls describe one action.
        Thing objectToIndex =
                new Thing.Builder()
                        .setName("ActionBarCast Page")
                        .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                        .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(objectToIndex)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    /**
     * Back is handled in order: an open drawer is closed first, then a fragment back-stack entry
     * is popped, and only when neither applies does the activity itself go back.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (drawerToggle != null) {
            // Forwarded so the toggle's indicator is redrawn for the new configuration.
            drawerToggle.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast manager and API client created here are used by onStart, onResume, onPause and
        // onCreateOptionsMenu, so subclasses must call super.onCreate before anything else.
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(LOG_TAG, "Activity onCreate");

        VideoCastManager.checkGooglePlayServices(this);
        castManager = VideoCastManager.getInstance();
        // Resumes an earlier cast session when one can still be reached.
        castManager.reconnectSessionIfPossible();

        // Set the device volume control stream
        setVolumeControlStream(Preferences.getInstance().getStreamType(getApplicationContext()));

        // The App Indexing client is built here, connected in onStart and disconnected in onStop.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(AppIndex.API)
                .build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Setup media router
        getMenuInflater().inflate(R.menu.main, menu);

        // The returned cast menu item is kept so the availability callback can check whether it is
        // visible.
        mediaRouteMenuItem = castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The drawer toggle gets the first chance at each item; if it does not take it, home/Up is
        // treated as Back and anything else goes to the superclass. Example: at root the toggle
        // handles home and opens the drawer; with a fragment stacked, its indicator is off, so
        // home falls through to onBackPressed.
        if (drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
            if (item != null && item.getItemId() == android.R.id.home) {
                onBackPressed();
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Set as the drawer listener in setupToolbarAndDrawer; each event is forwarded to drawerToggle
     * so the indicator animates, and the listener adds its own work on top.
     */
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {
            if (drawerToggle != null) {
                drawerToggle.onDrawerClosed(drawerView);
            }
            // Runs once the drawer is fully closed. Each known item maps to one screen, which is
            // started with the fadein/fadeout animation while this activity finishes, so drawer
            // navigation does not stack screens; picking the current screen's item restarts it the
            // same way, and an unknown id leaves targetClass null and does nothing.
            if (selectedNavItemId >= 0) {
                Bundle nextActivityBundle = ActivityOptions.makeCustomAnimation(NavigationBaseActivity.this,
                        R.anim.fadein, R.anim.fadeout).toBundle();
                Class targetClass = null;
                switch (selectedNavItemId) {
                    case R.id.navigation_allmusic:
                        targetClass = MusicPlayerActivity.class;
                        break;
                    case R.id.navigation_playlists:
                        targetClass = PlaceholderActivity.class;
                        break;
                    case R.id.navigation_settings:
                        targetClass = SettingsActivity.class;
                        break;
                    case R.id.navigation_about:
                        targetClass = AboutActivity.class;
                        break;
                }
                if (targetClass != null) {
                    startActivity(new Intent(NavigationBaseActivity.this, targetClass), nextActivityBundle);
                    finish();
                }
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            if (drawerToggle != null) {
                drawerToggle.onDrawerOpened(drawerView);
            }
            if (getSupportActionBar() != null) {
                // While the drawer is open the toolbar shows the app name rather than the screen
                // title.
                getSupportActionBar().setTitle(R.string.app_name);
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Refreshes the header on every slide step so track details are current as soon as the
            // drawer starts to appear.
            updateNavHeader();
            if (drawerToggle != null) {
                drawerToggle.onDrawerSlide(drawerView, slideOffset);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            updateNavHeader();
            if (drawerToggle != null) {
                drawerToggle.onDrawerStateChanged(newState);
            }
        }
    };

    @Override
    public void onPause() {
        // Undoes onResume step for step: the cast consumer is removed, the UI counter decremented
        // and the back-stack listener removed, which keeps the counter balanced across
        // resume/pause pairs.
        super.onPause();
        castManager.removeVideoCastConsumer(castConsumer);
        castManager.decrementUiCounter();
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle after state restoration so the indicator matches a drawer that came
        // back open.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        castManager.addVideoCastConsumer(castConsumer);
        castManager.incrementUiCounter();
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
        // Either fullscreen mode or earpiece mode gives a fullscreen window; the two window flags
        // are always set opposite to each other, so only one is in effect.
        if (Preferences.getInstance().isFullscreenMode() || Preferences.getInstance().isEarpieceMode()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Started here and ended in onStop with an action built the same way, so each visible
        // period is reported once.
        AppIndex.AppIndexApi.start(apiClient, buildAppIndexAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(apiClient, buildAppIndexAction());
        apiClient.disconnect();
    }


    @Override
    public void setTitle(int resId) {
        // The title goes to both the activity and the toolbar, which requires
        // setupToolbarAndDrawer to have run first.
        super.setTitle(resId);
        toolbar.setTitle(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        toolbar.setTitle(title);
    }

    private final FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // Each push or pop of a fragment re-evaluates whether the hamburger or the Up
                    // arrow should show.
                    syncDrawerIndicator();
                }
            };

}
