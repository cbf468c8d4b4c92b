/*
 * Shows the detail screen for an album, an artist or a folder. Which one depends on the
 * parcelables in the intent's "_EXTRA_" bundle, which sets detailType and the layout. onCreate
 * reads the tracks and header data, then starts one Glide load of the header image. The Palette
 * callback of that load colours the text and the up arrow, then calls applyPalette, which tints
 * the window, the scrim, the placeholder image and the status bar. For artists only, app bar
 * offset changes fade the title views in and out, with two flags recording the last fade. A
 * TracksFragment gets the track list and is added to R.id.tracks_list.
 */
package com.player.emp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.florent37.glidepalette.BitmapPalette;
import com.github.florent37.glidepalette.GlidePalette;
import com.player.emp.R;
import com.player.emp.glide.GlideImageLoader;
import com.player.emp.model.mediastore.Folder;
import com.player.emp.model.mediastore.MediaStoreSongSource;
import com.player.emp.ui.adapters.TransitionEndListener;
import com.player.emp.ui.fragment.TracksFragment;
import com.player.emp.util.ColorUtils;
import com.player.emp.util.DisplayUtils;
import com.player.emp.util.ImageUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registered as an app bar offset listener only in the artist branch of onCreate, so the offset
 * fades run only for detailType 1.
 */
public class DetailActivity extends PlayerBaseActivity implements
		AppBarLayout.OnOffsetChangedListener {

	/**
	 * Only one of albumMetadata, artistMetadata and folder is used. onCreate checks the artist
	 * first, then the album, then the folder.
	 */
	private MediaMetadataCompat albumMetadata;
	private MediaMetadataCompat artistMetadata;
	private Folder folder;
	private TextView subtitleView;
	private TextView titleView;
	private TextView subtitle2View;
	private CollapsingToolbarLayout collapsingToolbar;
	private ImageView coverImage;
	private RelativeLayout tracksListLayout;
	/**
	 * titleShown and titleLayoutShown record the last fade started on each view. A fade then
	 * starts only when a threshold is crossed, not on every offset callback.
	 */
	private boolean titleShown = false;
	private boolean titleLayoutShown = true;
	private LinearLayout titleLayout;
	private FrameLayout titleFrame;
	// Activity type: 0 = album detail, 1 = artist detail, 5 = folder detail
	private int detailType = 0;
	/**
	 * Set in the Palette callback just before applyPalette runs. applyPalette reads it without a
	 * null check, so it must only run after this is assigned.
	 */
	private Palette palette;
	/**
	 * Set in onCreate from R.color.secondary_text_light. applyPalette uses it as the fallback when
	 * the Palette has no muted swatch.
	 */
	int fallbackColor; // Default color passed to the Palette lookups


	/**
	 * Scales each RGB channel by 0.6 and truncates, and drops alpha because Color.rgb returns an
	 * opaque colour. For example, (200, 101, 50) becomes (120, 60, 30).
	 */
	private static int darkenColor(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.rgb((int) (red * 0.6), (int) (green * 0.6),
				(int) (blue * 0.6));
	}

	/**
	 * percentage is the collapsed fraction of the app bar. The title fades in at 0.9 or more, when
	 * the bar is nearly collapsed, and fades out below that, in 200 ms each way.
	 */
	private void fadeTitleByOffset(float percentage) {
		if (percentage >= 0.9f) {
			if (titleShown == false) {
				fadeView(titleView, 200, View.VISIBLE);
				titleShown = true;
			}
		} else {
			if (titleShown == true) {
				fadeView(titleView, 200, View.INVISIBLE);
				titleShown = false;
			}
		}
	}

	/**
	 * A visibility of View.VISIBLE fades in and any other value fades out. Only alpha is
	 * animated; the view's visibility property is never changed, and setFillAfter holds the final
	 * alpha.
	 */
	public static void fadeView(View view, long duration, int visibility) {
		AlphaAnimation alphaAnim;
		if (visibility == View.VISIBLE) {
			alphaAnim = new AlphaAnimation(0f, 1f);
		} else {
			alphaAnim = new AlphaAnimation(1f, 0f);
		}
		alphaAnim.setDuration(duration);
		alphaAnim.setFillAfter(true);
		view.startAnimation(alphaAnim);
	}

	/**
	 * Only the artist and folder types reach the text change. Album headers set their title and
	 * subtitle views directly in onCreate.
	 */
	private void setTitleText(String text) {
		if (detailType != 0) {
			subtitleView.setText(text);
			titleView.setText(text);
		}
	}

	@Override
	public void onBackPressed() {
		// With the sliding panel open or moving, Back collapses it and stays on this screen. Back
		// leaves only when there is no panel or the panel is collapsed or hidden.
		if (slidingPanel == null
				|| slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED
				|| slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
			super.onBackPressed();
		} else {
			slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}

	/**
	 * Adds bottom padding to the tracks list so that the last item stays
	 * visible while the playback controls are shown.
	 */
	@Override
	protected void showPlaybackControls() {
		super.showPlaybackControls();

		// 80 dp matches the padding MusicPlayerActivity gives its pager while playback is active.
		findViewById(R.id.tracks_list_container).setPadding(0, 0, 0,
				(int) DisplayUtils.dpToPx(80.0f, getApplicationContext()));
	}

	/**
	 * Removes the bottom padding of the tracks list when the playback
	 * controls are hidden.
	 */
	@Override
	protected void hidePlaybackControls() {
		super.hidePlaybackControls();

		findViewById(R.id.tracks_list_container).setPadding(0, 0, 0,
				(int) DisplayUtils.dpToPx(0f, getApplicationContext()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toolbar toolbar = null;
		// The extras are nested inside a Bundle parcelable under "_EXTRA_". If that bundle is
		// absent, the lookups below fail with a NullPointerException.
		Bundle bundle = getIntent().getParcelableExtra("_EXTRA_");
		albumMetadata = bundle.getParcelable("_ALBUMID_");
		artistMetadata = bundle.getParcelable("_ARTISTID_");
		folder = bundle.getParcelable("_FOLDER_");

		String headerImageUri = null;
		String headerTitle = null;
		ArrayList detailTracks = null;

		MediaStoreSongSource mediaStore = new MediaStoreSongSource(
				getApplicationContext());

		if (artistMetadata != null) {
			detailType = 1;
			setContentView(R.layout.activity_detail_artist);

			// The artist's media ID must be a numeric string; Long.parseLong throws
			// NumberFormatException otherwise.
			detailTracks = mediaStore.getSongsByArtist(Long
					.parseLong(artistMetadata
							.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
			headerTitle = artistMetadata
					.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
			headerImageUri = artistMetadata
					.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);

			toolbar = (Toolbar) findViewById(R.id.main__toolbar);
			titleView = (TextView) findViewById(R.id.main_textview_title);
			subtitleView = (TextView) findViewById(R.id.secondTitle);
			subtitle2View = (TextView) findViewById(R.id.main_textview_subtitle);
			// The artist's album field and the count of tracks go around the localized tab labels.
			// An album field of "3" with 25 tracks gives "3 <albums label> • 25 <tracks label>".
			subtitle2View.setText(String.format(
					"%s %s • %d %s",
					artistMetadata
							.getString(MediaMetadataCompat.METADATA_KEY_ALBUM),
					getString(R.string.tab_albums_title),
					artistMetadata
							.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS),
					getString(R.string.tab_tracks_title)));

			titleLayout = (LinearLayout) findViewById(R.id.main_linearlayout_title);
			titleFrame = (FrameLayout) findViewById(R.id.main_framelayout_title);
			AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.main_appbar);
			appBarLayout.addOnOffsetChangedListener(this);

			// Hides the title/subtitle view
			fadeView(titleView, 0, View.INVISIBLE);
		} else if (albumMetadata != null) {
			detailType = 0;
			setContentView(R.layout.activity_detail);

			toolbar = (Toolbar) findViewById(R.id.main_toolbar);
			// As in the artist branch, the album's media ID is parsed as a long.
			detailTracks = mediaStore.getSongsByAlbum(Long
					.parseLong(albumMetadata
							.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
			headerTitle = albumMetadata
					.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
			titleView = (TextView) findViewById(R.id.header_title);
			titleView.setText(headerTitle);
			subtitleView = (TextView) findViewById(R.id.header_subtitle);
			subtitleView.setText(albumMetadata
					.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
			subtitle2View = (TextView) findViewById(R.id.header_subtitle2);
			headerImageUri = albumMetadata
					.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
		} else if (folder != null) {
			detailType = 5;
			setContentView(R.layout.activity_detail);

			toolbar = (Toolbar) findViewById(R.id.main_toolbar);
			detailTracks = folder.getMetadataList();
			headerTitle = folder.getName();
			titleView = (TextView) findViewById(R.id.header_title);
			titleView.setText(headerTitle);

			subtitleView = (TextView) findViewById(R.id.header_subtitle);
			subtitleView.setText(folder.getPath());
			subtitleView.setMaxLines(3);
			subtitleView.setTextSize(15);

			subtitle2View = (TextView) findViewById(R.id.header_subtitle2);
			subtitle2View.setText(folder.getSongCount()+" tracks");
			subtitle2View.setTextSize(18);

			// The folder header always uses the bundled default folder drawable, addressed by its
			// resource ID in an android.resource URI.
			headerImageUri = Uri.parse(
					"android.resource://com.player.emp/" + R.drawable.default_folder)
					.toString();
		}

		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		coverImage = (ImageView) findViewById(R.id.coverImage);
		tracksListLayout = (RelativeLayout) findViewById(R.id.tracks_list);

		// Assigned before the image load starts, because applyPalette reads it later from the
		// Palette callback.
		fallbackColor = ContextCompat.getColor(getApplicationContext(),
				R.color.secondary_text_light);
		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.main_collapsing);
		if (detailType == 0) {
			String year = "" + albumMetadata.getLong(MediaMetadataCompat.METADATA_KEY_YEAR);
			if (year.trim().equals("0")){
			}
			// For albums, the third header line is the number of tracks loaded, for example "12
			// Tracks".
			subtitle2View.setText(detailTracks.size()+" Tracks");
			collapsingToolbar.setTitle("Album's tracks");
		} else if (detailType == 1) {
			setTitleText(headerTitle);
			// The artist layout shows its own title views, so the action bar title is turned off.
			// The subtitle colours are set later from the palette.
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} else if (detailType == 5) {
			collapsingToolbar.setTitle(headerTitle);
		}

		// When the intent carries the "_CARICATO_" flag, the enter transition waits until the
		// cover bitmap is ready. The same flag is checked in onResourceReady to resume it.
		if (getIntent() != null
				&& getIntent().getBooleanExtra("_CARICATO_", false)) {
			ActivityCompat.postponeEnterTransition(this);
		}

		// Glide delivers a 600 x 600 bitmap here on the main thread, so the cover, the transition
		// resume and the scrim animation run only after the image has loaded.
		SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(
				600, 600) {
			@Override
			public void onResourceReady(Bitmap bitmap,
					GlideAnimation<? super Bitmap> glideAnimation) {
				coverImage.setImageBitmap(bitmap);

				// Resumes the enter transition postponed in onCreate()
				// once the cover image has been loaded.
				if (getIntent() != null
						&& getIntent().getBooleanExtra("_CARICATO_", false)) {
					ActivityCompat.startPostponedEnterTransition(DetailActivity.this);
				}

				if (detailType == 0 || detailType == 5) {
					// For album and folder screens the scrim fades to full opacity over 750 ms and
					// is made VISIBLE when the fade ends.
					findViewById(R.id.scrim_view).animate()
							.setDuration(750).alpha(1f)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(
										Animator animation) {
									findViewById(R.id.scrim_view)
											.setVisibility(
													View.VISIBLE);
								}
							});

				}
			}
		};

		final Context appContext = getApplicationContext();
		// Only the artist and album branches can leave the URI null; the folder branch always sets
		// one. A missing image falls back to the default singer drawable.
		if (headerImageUri == null) {
			headerImageUri = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_singer)
					.toString();
		}
		// GlidePalette takes the Palette from the same loaded bitmap. The callback below therefore
		// runs for the loaded image before applyPalette derives its own colours.
		GlideImageLoader
				.loadBitmap(getApplicationContext(), headerImageUri).approximate()
				.centerCrop().dontAnimate()
				.listener(GlidePalette.with(headerImageUri)
						.intoCallBack(new BitmapPalette.CallBack() {
							@Override
							public void onPaletteLoaded(Palette palette) {
								DetailActivity.this.palette = palette;
								// Fallback chain: the vibrant swatch, else the muted swatch, else
								// the platform secondary_text_dark colour. ColorUtils turns the
								// result into a contrasting text colour.
								final int vibrantColor = palette
										.getVibrantColor(palette
												.getMutedColor(ContextCompat.getColor(
														getApplicationContext(),
														android.R.color.secondary_text_dark)));

								int inverseColor = ColorUtils
										.getContrastColor(vibrantColor);

								if (detailType == 1) {
									subtitleView.setTextColor(inverseColor);
									titleView.setTextColor(inverseColor);
									subtitle2View.setTextColor(inverseColor);
								}

								collapsingToolbar
										.setCollapsedTitleTextColor(inverseColor);
								collapsingToolbar
										.setExpandedTitleColor(inverseColor);
								// The arrow drawable is tinted with SRC_IN, so only its shape
								// keeps the contrast colour.
								Drawable arrow = ContextCompat
										.getDrawable(
												appContext,
												R.drawable.left_arrow);
								arrow.setColorFilter(
										inverseColor,
										PorterDuff.Mode.SRC_IN);
								getSupportActionBar().setHomeAsUpIndicator(
										arrow);
								applyPalette();
							}
						})).into(target);

		// Prepares the Fragment that will contains tracks list
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		TracksFragment trackFragment = new TracksFragment();
		Bundle arguments = new Bundle();
		// mode is detailType + 1: 1 for albums, 2 for artists, 6 for folders. queryData is the
		// album or artist name and is not set for folders.
		arguments.putParcelableArrayList("detailTracksList", detailTracks);
		arguments.putInt("backgroundColor", Color.TRANSPARENT);
		arguments.putInt("mode", detailType + 1);
		if (detailType == 0){
			arguments.putString("queryData", albumMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
		}
		if (detailType==1){
			arguments.putString("queryData", artistMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
		}
		trackFragment.setArguments(arguments);
		fragmentTransaction.add(R.id.tracks_list, trackFragment);
		fragmentTransaction.commit();

		// Sets up the enter transition of the window.
		setupEnterTransition();
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		// The offset is 0 when the bar is expanded and minus the scroll range when it is
		// collapsed. With a range of 400, an offset of -120 gives 0.3 and hides the title layout,
		// and -360 gives 0.9 and shows the title.
		int maxScroll = appBarLayout.getTotalScrollRange();
		float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
		fadeTitleLayoutByOffset(percentage);
		fadeTitleByOffset(percentage);
	}

	/**
	 * Works the opposite way to fadeTitleByOffset: the large title block fades out once 30% of the
	 * bar has collapsed and fades back in below that.
	 */
	private void fadeTitleLayoutByOffset(float percentage) {
		if (percentage >= 0.3f) {
			if (titleLayoutShown == true) {
				fadeView(titleLayout, 200, View.INVISIBLE);
				titleLayoutShown = false;
			}
		} else {
			if (titleLayoutShown == false) {
				fadeView(titleLayout, 200, View.VISIBLE);
				titleLayoutShown = true;
			}
		}
	}

	/**
	 * Returns null below KitKat. Excluding the status and navigation bar backgrounds keeps them
	 * from fading with the content.
	 */
	public static Transition createFadeTransition() {
		Transition transition = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			transition = new Fade();
			transition.excludeTarget(android.R.id.navigationBarBackground, true);
			transition.excludeTarget(android.R.id.statusBarBackground, true);
		}

		return transition;
	}

	private void setupEnterTransition() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setEnterTransition(createFadeTransition());
			// The listener removes itself when the first enter transition ends, so it fires only
			// once.
			getWindow().getEnterTransition().addListener(
					new TransitionEndListener() {
						@Override
						public void onTransitionEnd(Transition transition) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								getWindow().getEnterTransition()
										.removeListener(this);
							}
						}
					});
		}
	}

	/**
	 * Uses fallbackColor instead of the text fallback used in the Palette callback, so the two
	 * vibrant colours can differ when the image has neither swatch. dark is used for the window
	 * background and the status bar.
	 */
	private void applyPalette() {

		int mutedColor = palette.getMutedColor(fallbackColor);
		final int vibrantColor = palette.getVibrantColor(mutedColor);
		int dark = darkenColor(vibrantColor);

		if (detailType == 0 || detailType == 5) {
			getWindow().setBackgroundDrawable(new ColorDrawable(dark));
		}

		if (detailType == 0) {
			final ImageView placeholder = (ImageView) findViewById(R.id.main_image_placeholder);
			final SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(
					750, 750) {
				@Override
				public void onResourceReady(Bitmap bitmap,
						GlideAnimation<? super Bitmap> glideAnimation) {
					// Each placeholder shows a grayscale copy of its image, loaded at 750 x 750.
					placeholder.setImageBitmap(ImageUtils.toGrayscale(bitmap));
				}
			};

			GlideImageLoader.loadBitmap(getApplicationContext(), albumMetadata.getDescription().getIconUri())
					.centerCrop().dontAnimate()
					.into(target);

			// Tries the platform actionBarSize first and the AppCompat attribute only if that
			// gives 0.
			int actionBarHeight = 0;
			TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
					true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}

			// Falls back to the AppCompat attr for the actionbar height.
			if (actionBarHeight == 0
					&& getTheme().resolveAttribute(R.attr.actionBarSize, tv,
							true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}

			View scrim = findViewById(R.id.scrim_view);
			scrim.setBackground(new ColorDrawable(vibrantColor));
			CollapsingToolbarLayout.LayoutParams scrimParams = (CollapsingToolbarLayout.LayoutParams) scrim
					.getLayoutParams();
			// 80 raw pixels are added to the action bar height, not dp. A 168 px action bar gives
			// a 248 px scrim.
			scrimParams.height = actionBarHeight + 80;
			scrim.setLayoutParams(scrimParams);
		} else if (detailType == 1) {

			final ImageView placeholder = (ImageView) findViewById(R.id.main_imageview_placeholder);
			final SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(
					750, 750) {
				@Override
				public void onResourceReady(Bitmap bitmap,
						GlideAnimation<? super Bitmap> glideAnimation) {
					placeholder.setImageBitmap(ImageUtils.toGrayscale(bitmap));
				}
			};
			// If getArtistImage throws IOException, the error is printed and the placeholder keeps
			// no image. The colour filter and tint below still apply.
			try {
				String url = ImageUtils.getArtistImage(getApplicationContext(),
						artistMetadata.getString(
								MediaMetadataCompat.METADATA_KEY_ARTIST));
				GlideImageLoader.loadBitmap(getApplicationContext(), url).centerCrop()
						.dontAnimate().into(target);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The vibrant colour is blended over the grayscale artist image, and a 60% opaque
			// filter view of the same colour sits on top of it.
			placeholder.setColorFilter(vibrantColor, PorterDuff.Mode.OVERLAY);

			ImageView filterImageView = (ImageView) findViewById(R.id.main_imageview_placeholder_filter);
			filterImageView.setBackgroundColor(vibrantColor);

			filterImageView.setAlpha(0.6f);
			titleFrame.setBackgroundColor(vibrantColor);
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(vibrantColor));
			// Status bar colour can be set only from Lollipop on, and only with
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = DetailActivity.this.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(dark);
			}
		} else if (detailType == 5) {
			final ImageView placeholder = (ImageView) findViewById(R.id.main_image_placeholder);
			final SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>(
					750, 750) {
				@Override
				public void onResourceReady(Bitmap bitmap,
						GlideAnimation<? super Bitmap> glideAnimation) {
					placeholder.setImageBitmap(ImageUtils.toGrayscale(bitmap));
				}
			};
			String url = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_folder).toString();

			GlideImageLoader.loadBitmap(getApplicationContext(), url).centerCrop()
					.dontAnimate().into(target);

			int actionBarHeight = 0;
			TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
					true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}

			// Falls back to the AppCompat attr for the actionbar height.
			if (actionBarHeight == 0
					&& getTheme().resolveAttribute(R.attr.actionBarSize, tv,
					true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}

			View scrim = findViewById(R.id.scrim_view);
			scrim.setBackground(new ColorDrawable(vibrantColor));
			CollapsingToolbarLayout.LayoutParams scrimParams = (CollapsingToolbarLayout.LayoutParams) scrim
					.getLayoutParams();
			scrimParams.height = actionBarHeight + 80;
			scrim.setLayoutParams(scrimParams);
		}

		// Runs for every detail type, so the darkened window background shows through the track
		// list card.
		findViewById(R.id.tracks_list_card).setBackgroundColor(Color.TRANSPARENT);
	}

}
