/*
 * Sets up the main screen: a four-page ViewPager tied to a TabLayout for tracks, albums, artists
 * and folders. onCreate loads albums and artists from the media store and keeps an iterator over
 * songs. The pager adapter drains that iterator into one shared list when the tracks or folders
 * page is first built. A play-from-search intent is saved in onCreate and played once the media
 * controller connects. The fullscreen extra on a start or new intent shows the controls and opens
 * the sliding panel. Pager padding depends on both the selected tab and whether playback is
 * active.
 */
package com.player.emp.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.view.ViewPager;

import com.player.emp.R;
import com.player.emp.model.mediastore.MediaStoreSongSource;
import com.player.emp.ui.adapters.FragmentCachePagerAdapter;
import com.player.emp.ui.fragment.FoldersFragment;
import com.player.emp.ui.fragment.MediaGridFragment;
import com.player.emp.ui.fragment.TracksFragment;
import com.player.emp.util.DisplayUtils;
import com.player.emp.util.LogHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Main activity for the Player. This class represent the primary Activity and it holds the
 * pager layout with the sliding panel for the playback controls.
 */
public class MusicPlayerActivity extends PlayerBaseActivity {

    private static final String logTag = LogHelper.makeLogTag(MusicPlayerActivity.class);

    /**
     * Also assigned in initFromIntent, because that can run before onCreate looks up the pager.
     */
    private ViewPager viewPager;
    private Bundle voiceSearchExtras;
    /**
     * Updated in onTabSelected before the padding is recomputed. Index 3 is the folders tab.
     */
    private int selectedTab = 0;
    private MainPagerAdapter pagerAdapter;
    private ArrayList<MediaMetadataCompat> tracks;
    private ArrayList<MediaMetadataCompat> albums;
    private ArrayList<MediaMetadataCompat> artists;
    /**
     * Read only once. After the first drain into tracks, later drains add nothing, so the tracks
     * and folders pages share the same list.
     */
    private Iterator<MediaMetadataCompat> tracksIterator;
    private MediaStoreSongSource mediaStore;
    private TabLayout tabLayout;

    private void initFromIntent(Intent intent) {
        if (intent != null
                && intent.getBooleanExtra("com.example.android.uamp.EXTRA_START_FULLSCREEN", false)) {
            // Views are looked up here because onCreate calls this before assigning viewPager, and
            // showPlaybackControls pads the pager.
            slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            viewPager = (ViewPager) findViewById(R.id.pager);
            tabLayout = (TabLayout) findViewById(R.id.tabLayout);
            showPlaybackControls();
            if (slidingPanel != null) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        }
    }

    /**
     * Updates the pager padding depending on the selected tab and on whether
     * the playback controls are shown.
     */
    private void updatePagerPadding(){
        // With playback active and the folders tab selected, the padding is 25 dp on the left and
        // 80 dp at the bottom. Any other tab gets 25 dp on the right, and the bottom padding is 0
        // when playback is inactive.
        int layoutHeight = 0;
        if (isPlaybackActive()) {
            layoutHeight = (int) DisplayUtils.dpToPx(80.0f, getApplicationContext());
        }
        if (selectedTab == 3) {
            viewPager.setPadding(
                    (int) DisplayUtils.dpToPx(25.0f, getApplicationContext()), 0, 0, layoutHeight);
        } else {
            viewPager.setPadding(0, 0, (int) DisplayUtils.dpToPx(25.0f, getApplicationContext()), layoutHeight);
        }
    }
    
    /**
     * Updates the pager padding when the playback controls are shown.
     */
    @Override
    protected void showPlaybackControls() {
        super.showPlaybackControls();
        updatePagerPadding();
    }
    
    /**
     * Updates the pager padding when the playback controls are hidden.
     */
    @Override
    protected void hidePlaybackControls() {
        super.hidePlaybackControls();
        updatePagerPadding();
    }

    /**
     * Only the play-from-search action is captured. The extras are kept until
     * onMediaControllerConnected plays them; savedInstanceState is not read.
     */
    protected void captureVoiceSearch(Bundle savedInstanceState, Intent intent) {
        if (intent.getAction() != null
                && intent.getAction().equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            // Logs the search query; if the intent has no extras, getString on the null bundle
            // throws.
            voiceSearchExtras = intent.getExtras();
            LogHelper.logDebug(logTag, "Starting from voice search query=",
                    voiceSearchExtras.getString(SearchManager.QUERY));
        }
    }

    @Override
    protected void onMediaControllerConnected() {
        // If a voiceSearch has been submitted during the Activity creation phase, we play the requested song
        if (voiceSearchExtras != null) {
            String query = voiceSearchExtras.getString(SearchManager.QUERY);
            getSupportMediaController().getTransportControls().playFromSearch(query, voiceSearchExtras);
            // Cleared after use, so a later controller reconnect does not repeat the search.
            voiceSearchExtras = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.logDebug(logTag, "Activity onCreate");

        setContentView(R.layout.activity_player);

        mediaStore = new MediaStoreSongSource(getApplicationContext());
        tracksIterator = mediaStore.loadSongs(getApplicationContext());
        tracks = new ArrayList<>();
        albums = mediaStore.getAlbums();
        artists = mediaStore.getArtists();
        setupToolbarAndDrawer();
        captureVoiceSearch(savedInstanceState, getIntent());
        // The fullscreen extra is honoured only on a fresh start, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            initFromIntent(getIntent());
        }
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        // ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
        // kept.
        viewPager.setOffscreenPageLimit(0);
        // Without clipping to padding, pages draw into the padding under the playback controls and
        // beside the 25 dp side gap.
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(0);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_tracks_title));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_albums_title));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_artists_title));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_folders_title));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Swiping updates the selected tab, and onTabSelected moves the pager. Together these keep
        // the tab and the page in sync both ways.
        viewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // selectedTab is assigned before updatePagerPadding, because that method reads it
                // to choose the side padding.
                selectedTab = tab.getPosition();
                updatePagerPadding();
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogHelper.logDebug(logTag, "onNewIntent, intent=" + intent);
        initFromIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Page positions must match the tab order added in onCreate: 0 tracks, 1 albums, 2 artists, 3
     * folders.
     */
    private class MainPagerAdapter extends FragmentCachePagerAdapter {

        TracksFragment tracksFragment;
        MediaGridFragment albumsFragment;
        MediaGridFragment artistsFragment;
        FoldersFragment foldersFragment;

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // A fragment already cached by FragmentCachePagerAdapter is returned as is, so the
            // arguments below are set only when a page is first built.
            if (pagerAdapter.getFragment(position) != null) {
                return pagerAdapter.getFragment(position);
            }

            albumsFragment = new MediaGridFragment();
            artistsFragment = new MediaGridFragment();
            tracksFragment = new TracksFragment();
            foldersFragment = new FoldersFragment();

            Bundle args = new Bundle();

            switch (position) {

                case 1:
                    args.putParcelableArrayList("albumsList", albums);
                    albumsFragment.setArguments(args);
                    return albumsFragment;

                case 2:
                    args.putParcelableArrayList("artistsList", artists);
                    artistsFragment.setArguments(args);
                    return artistsFragment;

                case 3:
                    // The folders page gets the same full track list as the tracks page. Whichever
                    // page is built first drains the iterator.
                    while (tracksIterator.hasNext()) {
                        tracks.add(tracksIterator.next());
                    }
                    args.putParcelableArrayList("tracksList", tracks);
                    foldersFragment.setArguments(args);
                    return foldersFragment;

                case 0:
                // Any position outside 1 to 3 falls through to the tracks page.
                default:
                    while (tracksIterator.hasNext()) {
                        tracks.add(tracksIterator.next());
                    }
                    args.putParcelableArrayList("tracksList", tracks);
                    tracksFragment.setArguments(args);
                    return tracksFragment;

            }
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of tabs added in onCreate.
            return 4;
        }

    }

}
