/*
 * Runs the full-screen player screen: onCreateView inflates the layout, wires the buttons, volume
 * and seek bars, and reads the proximity sensor, then asks the service for the play queue by
 * broadcast. When the queue reply arrives, sentQueueReceiver sizes the cover-flow pager, binds a
 * new adapter and attaches the swipe, next and previous handlers. A page that settles after a user
 * action starts that item through the media controller and locks paging. onDescriptionChanged
 * unlocks paging once the background image has cross-faded, or at once if the image is unchanged.
 * The receiver and the sensor listener are registered in onResume and removed in onPause.
 */
package com.player.emp.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kogitune.activity_transition.fragment.FragmentTransitionLauncher;
import com.player.emp.MusicService;
import com.player.emp.R;
import com.player.emp.glide.GlideImageLoader;
import com.player.emp.model.PlaybackFragment;
import com.player.emp.ui.PlayerBaseActivity;
import com.player.emp.ui.adapters.CoverFlowAdapter;
import com.player.emp.ui.touch.SwipeTouchListener;
import com.player.emp.ui.view.CoverflowViewPager;
import com.player.emp.util.DisplayUtils;
import com.player.emp.util.LogHelper;
import com.player.emp.util.Preferences;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class FullscreenPlayerFragment extends PlaybackFragment implements SensorEventListener{

    private static final String LOG_TAG = LogHelper.makeLogTag(FullscreenPlayerFragment.class);

    private ImageView backgroundImage;
    private ImageView shuffleButton;
    private ImageView repeatButton;

    private CoverflowViewPager viewPager;
    private ImageView queueButton;
    /**
     * Both flags are reset to false in onCreateView, so the button tints start off every time the
     * view is built and only reflect taps made since then.
     */
    private boolean repeatOn;
    private boolean shuffleOn;

    private Context context;

    /**
     * Set true on a finger-down on the pager or by the next/previous buttons, and set false when
     * the service moves the pager in onQueueIndexChanged; the page-change listener starts playback
     * only while it is true, so pager moves made by the service do not replay the item.
     */
    private boolean userSwiping = false;

    private RelativeLayout rootLayout;

    private SensorManager sensorManager;
    private Sensor proximitySensor;

    //!! Broadcast receiver per le modifiche alla coda
    private BroadcastReceiver sentQueueReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // The queue and index are replaced as a whole on each reply; the index is -1 when the
            // extra is absent.
            queue = intent.getParcelableArrayListExtra("queue");
            queueIndex = intent.getIntExtra("queueIndex",-1);
            Log.d("BROADCAST", "QueueBrodacastReceiver");

            // Facciamo qui il setup del viewpager solo quando abbiamo i dati della coda
            viewPager = (CoverflowViewPager) rootLayout.findViewById(R.id.viewpager);
            // Once set, onDescriptionChanged stops asking for the queue on every track change.
            queueReceived = true;
            // The pager takes the screen height minus 325 dp and 64 dp; for example, a 1920 px
            // tall screen at density 3 gives 1920 - 975 - 192 = 753 px.
            int viewPagerSize = DisplayUtils.getScreenHeight(getActivity())
                    - (int) DisplayUtils.dpToPx(325, getActivity()) -
                    (int) DisplayUtils.dpToPx(64, getActivity());
            ViewGroup.LayoutParams params = viewPager.getLayoutParams();
            params.height = viewPagerSize;
            params.width = DisplayUtils.getScreenWidth(getActivity());
            viewPager.setLayoutParams(params);
            // Each side is padded by half the width left over, so the content area is exactly
            // viewPagerSize wide and the current page is square and centred; with a 1080 px wide
            // screen and a 753 px pager that is (1080 - 753) / 2 = 163 px per side and a page
            // margin of 327 / 8 = 40 px.
            viewPager.setPadding((DisplayUtils.getScreenWidth(getActivity()) - viewPagerSize) / 2, 0, (DisplayUtils.getScreenWidth(getActivity()) - viewPagerSize) / 2, 0);
            viewPager.setPageMargin((DisplayUtils.getScreenWidth(getActivity()) - viewPagerSize) / 8);
            viewPager.setAdapter(new CoverFlowAdapter(getContext(), queue));
            // With -1 the pager stays on its default first item.
            if (queueIndex != -1)
                viewPager.setCurrentItem(queueIndex);
            // This override does not call super, so the gesture detector of SwipeTouchListener
            // never sees these events and its swipe hooks are not used here.
            viewPager.setOnTouchListener(new SwipeTouchListener(getActivity()){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    SlidingUpPanelLayout slidingPanel = ((PlayerBaseActivity) context).slidingPanel;
                    // The sliding panel is kept from taking the drag while a finger is on the
                    // pager; returning false lets the pager still handle the event.
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        userSwiping = true;
                        slidingPanel.setTouchEnabled(false);
                        Log.d("Pressed", "Button pressed");
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP){
                        slidingPanel.setTouchEnabled(true);
                        Log.d("Released", "Button released");
                    }
                    return false;
                }
            });
            // Each queue broadcast sets the pager up again: the listener of the last one replaces
            // the earlier ones, so a swipe plays once.
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // selectedPage holds the page whose item was last sent to the controller;
                // scrollState holds the state from the previous call.
                private int selectedPage = 0;
                private int scrollState = ViewPager.SCROLL_STATE_IDLE;
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    Log.d("PageScrolled", "position: " + position + ", positionOffset: " + positionOffset + ", positionOffsetPixels: " + positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    Log.d("PageScrolled", "State: " + state);
                    // Only the step from settling to idle counts, i.e. a finished page animation.
                    // For example, with queueIndex 2 a swipe to page 3 settles, 3 != 2 and
                    // userSwiping is true, so item 3 is played; a drag that springs back to page 2
                    // plays nothing.
                    if (state == ViewPager.SCROLL_STATE_IDLE && scrollState == ViewPager.SCROLL_STATE_SETTLING) {
                        // Compared with the playing item's index, which follows the service.
                        if (viewPager.getCurrentItem() != queueIndex && userSwiping) {
                            // Paging stays locked until onDescriptionChanged finishes the
                            // background fade-in, or finds that the cover image has not changed.
                            if (viewPager != null)
                                viewPager.setPagingEnabled(false);
                            selectedPage = viewPager.getCurrentItem();
                            getActivity().getSupportMediaController().getTransportControls()
                                    .playFromMediaId(queue.get(selectedPage).getDescription().getMediaId(), null);
                        }
                    }
                    // Kept for the next call, so the next idle state can tell whether a settle
                    // came before it.
                    scrollState = state;
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // On the last item the tap does nothing; otherwise the page move is animated
                    // and the page-change listener starts the item when it settles.
                    if (queueIndex < viewPager.getAdapter().getCount() - 1) {
                        userSwiping = true; //Utilizzo questa flag per far si che, una volta che l'utente ha premuto il tasto di play successiovo,
                        // scatti effettivamente lo scorrimento senza che sia necessario che l'utente trascini un'altra volta con il dito.
                        viewPager.setCurrentItem(queueIndex + 1, true);
                    }

                }
            });

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Within the first 3 s previous goes back one item; later, or on the first
                    // item, it restarts the track.
                    if (queueIndex > 0 && elapsedSeconds < 3) {
                        userSwiping = true; //Utilizzo questa flag per far si che, una volta che l'utente ha premuto il tasto di play precedente,
                        // scatti effettivamente lo scorrimento senza che sia necessario che l'utente trascini un'altra volta con il dito.
                        viewPager.setCurrentItem(queueIndex - 1, true);
                    } else {
                        // Restarting goes through the controller, so the item and the pager page
                        // stay where they are.
                        getActivity().getSupportMediaController().getTransportControls().seekTo(0);
                    }

                }
            });

            Log.d("CODA Fullplayer", "intent ricevuto");
        }
    };
    /**
     * Set by the first queue reply and never cleared in this class.
     */
    private boolean queueReceived = false;

    @Override
    protected void onQueueIndexChanged(int mQueueIndex) {
        if(viewPager != null) {
            userSwiping = false;
            viewPager.setCurrentItem(mQueueIndex, true);
        }
    }

    @Override
    protected void onQueueChanged(ArrayList<MediaSessionCompat.QueueItem> mQueue) {
        Log.d("Coda cambiata", "coda cambiata");
        getContext().sendBroadcast(new Intent("com.android.emp.REQUEST_QUEUE_BROADCAST"));
    }

    @Override
    protected void onPlaybackStarted() {}

    @Override
    protected void onPlaybackPaused() {}

    /**
     * URI of the last image loaded into the background, compared with each new description so the
     * same image is not faded in twice.
     */
    private Uri currentIconUri = null;

    @Override
    public void onDescriptionChanged(MediaDescriptionCompat description) {
        //Se la coda non è stata ancora ricevuta, richiedila
        if(!queueReceived)
            getContext().sendBroadcast(new Intent("com.android.emp.REQUEST_QUEUE_BROADCAST"));

        final int width  = 750;
        final int height = 1335;

        com.bumptech.glide.request.target.SimpleTarget target = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(height, width) {
            @Override
            public void onResourceReady(final Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                // Fades the old background out; only when the fade-out ends is the new bitmap set
                // at 40% opacity and faded in, so the swap is not seen.
                final Animation animationOut = AnimationUtils.loadAnimation(context, R.anim.fadeout);
                final Animation animationIn = AnimationUtils.loadAnimation(context, R.anim.fadein);

                animationOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        backgroundImage.setImageBitmap(resource);
                        backgroundImage.setAlpha(0.4f);
                        backgroundImage.startAnimation(animationIn);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                //a fine animazione riabilita lo scorrimento del viewpager
                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (viewPager != null)
                            viewPager.setPagingEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                backgroundImage.startAnimation(animationOut);
            }
        };

        if (description != null) {
            LogHelper.logDebug(LOG_TAG, "updateMediaDescription called ");
            titleText.setText(description.getTitle());
            subtitleText.setText(description.getSubtitle());

            // A reload happens only when the new URI is non-null and either no image was loaded
            // yet or its string differs from the last one. A null URI keeps the old background,
            // and so does a repeat of the same URI.
            if ((currentIconUri == null && description.getIconUri() != null) ||
                    (description.getIconUri() != null && currentIconUri != null && !currentIconUri.toString().equals(description.getIconUri().toString()))) {

                currentIconUri = description.getIconUri();

                // The default cover maps to a separate default background drawable instead of a
                // scaled copy of that cover.
                String icon = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_cover).toString();
                if (currentIconUri.toString().equals(icon))
                    GlideImageLoader.loadBitmap(getContext(), "android.resource://com.player.emp/" + R.drawable.default_player_background).skipMemoryCache(true).centerCrop().dontAnimate().into(target);
                else {
                    // Removes any tint left on the view before a real cover is shown; the
                    // default-background branch leaves the filter as it was.
                    backgroundImage.setColorFilter(null);
                    GlideImageLoader.loadBitmap(getContext(), currentIconUri).skipMemoryCache(true).centerCrop().dontAnimate().into(target);
                }
            } else {
                // No load starts, so no fade-in will end; paging is unlocked here instead.
                if (viewPager != null)
                    viewPager.setPagingEnabled(true);
            }
        }
    }

    /**
     * Reads the stream type again because the preference can change; with no context the fragment
     * is detached and the bar is left alone.
     */
    public void updateVolumeControls() {
        if(getContext() != null) {
            streamType = Preferences.getInstance().getStreamType(getContext());
            audioManager = (AudioManager) getActivity().getSystemService(Activity.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(streamType);
            currentVolume = audioManager.getStreamVolume(streamType);
            volumeBar.setMax(maxVolume);
            volumeBar.setProgress(currentVolume);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Children are allowed to draw outside their bounds and padding, so the neighbouring
        // covers stay visible in the pager's side padding.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_fullplayer, container, false);
        rootLayout.setClipChildren(false);
        rootLayout.setClipToPadding(false);
        // Kept for the touch listener, which casts it to PlayerBaseActivity, and for loading the
        // fade animations.
        context = inflater.getContext();
        repeatOn = false;
        shuffleOn = false;

        //settiamo i riferimenti alle varie views
        backgroundImage = (ImageView) rootLayout.findViewById(R.id.background_image);
        // These views are assigned before setupEarpieceToggle, setupControls and setupSeekBar run
        // further down.
        pauseIcon = ContextCompat.getDrawable(getContext(), R.drawable.uamp_ic_pause_white_48dp);
        playIcon = ContextCompat.getDrawable(getContext(), R.drawable.uamp_ic_play_arrow_white_48dp);
        playPauseButton = (ImageView) rootLayout.findViewById(R.id.play_pause);
        nextButton = (ImageView) rootLayout.findViewById(R.id.next);
        previousButton = (ImageView) rootLayout.findViewById(R.id.prev);
        elapsedTime = (TextView) rootLayout.findViewById(R.id.startText);
        shuffleButton = (ImageView) rootLayout.findViewById(R.id.shuffle);
        repeatButton = (ImageView) rootLayout.findViewById(R.id.repeat);
        durationText = (TextView) rootLayout.findViewById(R.id.endText);
        seekBar = (SeekBar) rootLayout.findViewById(R.id.seekBar1);
        volumeBar = (SeekBar) rootLayout.findViewById(R.id.volumeBar);
        titleText = (TextView) rootLayout.findViewById(R.id.line1);
        subtitleText = (TextView) rootLayout.findViewById(R.id.line2);
        loadingBar = (ProgressBar) rootLayout.findViewById(R.id.progressBar1);
        controls = rootLayout.findViewById(R.id.controllers);
        earpieceButton = (ImageView) rootLayout.findViewById(R.id.earpieceButton);
        queueButton = (ImageView) rootLayout.findViewById(R.id.queue);
        if(Preferences.getInstance().isEarpieceMode())
            earpieceButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.bt_accent), PorterDuff.Mode.SRC_IN);

        //Impostiamo il volume
        streamType = Preferences.getInstance().getStreamType(getContext());
        audioManager = (AudioManager) getActivity().getSystemService(Activity.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(streamType);
        currentVolume = audioManager.getStreamVolume(streamType);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);

        //rende pageView cliccabile senza alcuna azione
        rootLayout.findViewById(R.id.pageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        queueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final QueueDetailFragment queueFragment = new QueueDetailFragment();
                Bundle bundle;

                // Before the queue has arrived, or before its page is laid out, there is no cover
                // to move.
                View page = viewPager != null ? viewPager.findViewWithTag("cover" + queueIndex) : null;
                final ImageView cover = page != null ? (ImageView) page.findViewById(R.id.cover_image) : null;
                BitmapDrawable coverDrawable = cover != null ? (BitmapDrawable) cover.getDrawable() : null;

                // The shared-image transition is prepared only when the cover holds a bitmap;
                // otherwise the queue screen opens without it.
                if (coverDrawable != null && rootLayout != null) {
                    FragmentTransitionLauncher.with(rootLayout.getContext()).image(coverDrawable.getBitmap()).from(cover).prepare(queueFragment);
                }

                // prepare may already have put arguments on the fragment, so the description is
                // merged into them instead of replacing them.
                if(queueFragment.getArguments() == null)
                    bundle = PlaybackFragment.createArguments(currentDescription);
                else
                    bundle = PlaybackFragment.withMediaDescription(queueFragment.getArguments(), currentDescription);

                // The last playback state and duration are passed along so the queue screen can
                // show them before its own updates arrive.
                bundle.putParcelable("mLastPlaybackState", playbackState);
                bundle.putLong("mLastDuration", duration);
                queueFragment.setArguments(bundle);

                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_player_activity, queueFragment)
                        .addToBackStack(null)
                        .commit();
                // The fragment stays on the back stack: its updates stop, its scheduler is kept.
                stopPositionUpdates();
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeat is sent to MusicService as a command intent; turning it off paints the
                // view white, and turning it on tints the drawable with the accent color.
                Intent intent = new Intent(getContext(), MusicService.class);
                intent.setAction("com.android.emp.ACTION_CMD");
                if (repeatOn) {
                    repeatOn = false;
                    repeatButton.setColorFilter(Color.parseColor("#FFFFFF"));
                    intent.putExtra("CMD_NAME", "CMD_NO_REPEAT");
                } else {
                    repeatOn = true;
                    Drawable drawable = repeatButton.getDrawable();
                    drawable.setColorFilter(ContextCompat.getColor(getContext(),R.color.bt_accent), PorterDuff.Mode.SRC_IN);
                    intent.putExtra("CMD_NAME", "CMD_REPEAT");
                }

                getActivity().startService(intent);
            }
        });

        setupEarpieceToggle();

        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shuffleOn) {
                    shuffleOn = false;
                    shuffleButton.setColorFilter(Color.parseColor("#FFFFFF"));
                } else {
                    shuffleOn = true;
                    Drawable drawable = shuffleButton.getDrawable();
                    drawable.setColorFilter(ContextCompat.getColor(getContext(),R.color.bt_accent), PorterDuff.Mode.SRC_IN);
                }
            }
        });

        setupControls();

        setupSeekBar();

        // Every progress change, including the setProgress calls made while the view is set up,
        // writes the stream volume; the stream type is read again on each change so it follows the
        // preference, and flag 0 shows no system volume panel.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager = (AudioManager) getActivity().getSystemService(Activity.AUDIO_SERVICE);
                streamType = Preferences.getInstance().getStreamType(getContext());
                audioManager.setStreamVolume(streamType, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        refreshMetadata();


        // Only the sensor handle is fetched here; the listener is registered in onResume.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Saved playback state in the arguments is applied after the views and listeners exist;
        // without arguments nothing is restored.
        Bundle bundle = getArguments();
        if (bundle != null) {
            restoreState(bundle);
        }else
            Log.d("Fullscreen Bundle", "NULL!");

        return rootLayout;
    }

    @Override
    public void onPause() {
        // Stops sensor readings and queue replies while the fragment is not in the foreground.
        super.onPause();
        sensorManager.unregisterListener(this);
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored.
            getActivity().unregisterReceiver(sentQueueReceiver);
        }catch (IllegalArgumentException e){
            //Succede ad esempio se l'utente stoppa l'app
        }
    }

    @Override
    public void onResume() {
        // Registered here and removed in onPause, so queue replies and proximity readings arrive
        // only while the fragment is resumed.
        super.onResume();
        //Settiamo il proximity listener
        sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        getActivity().registerReceiver(sentQueueReceiver, new IntentFilter("com.android.emp.SENDING_QUEUE_BROADCAST"));
        Log.d("OnResume", "onresume called");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if(Preferences.getInstance().isEarpieceMode()) {
            if (sensorEvent.values[0] == 0) {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.flags = params.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                getActivity().getWindow().setAttributes(params);
                //luminosità al minimo e tocchi disabilitati
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            } else {
                WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
                params.flags = params.flags | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getActivity().getWindow().setAttributes(params);
                //luminosità di sistema e tocchi riattivati
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }
    }
}
