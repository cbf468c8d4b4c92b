/*
 * Drives MusicPlayerActivity under Robolectric with native graphics, after Host.install sets up a
 * fresh temporary directory and returns the image service whose lookups, artistLookups and
 * downloads counters the tests read. Each test moves the ViewPager to the albums page (1) or the
 * artists page (2), finds a card by its title, and polls with waitFor until Glide's result
 * appears, checking it by the colour of its centre pixel. settle then gives late background work
 * time to land, so that a default image or a zero counter is final and not merely pending.
 */
package com.player.emp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.player.emp.host.Host;
import com.player.emp.host.ImageServiceStandIn;
import com.player.emp.ui.DetailActivity;
import com.player.emp.ui.MusicPlayerActivity;
import com.player.emp.ui.adapters.FragmentCachePagerAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Online artist images and album covers on the album and artist cards, and the image policy on
 * mobile data. Native graphics: the images' pixels and palettes are blank in the legacy mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    /**
     * The expected colours of the loaded Aria Lane artist image and City Lights cover, matched
     * through close().
     */
    private static final int ARIA_LANE = Color.rgb(40, 90, 200);
    private static final int CITY_LIGHTS = Color.rgb(30, 160, 70);

    private Application app;
    /**
     * Made afresh by Host.install in each setUp and stopped in tearDown; the tests assert on its
     * counters.
     */
    private ImageServiceStandIn images;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new temporary directory for each test, so no files from an earlier test carry over.
        images = Host.install(Files.createTempDirectory("emp-images").toFile());
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next setUp starts from a newly installed service.
        images.stop();
    }

    @Test
    public void cardsAndDetailShowOnlineImagesOnWifi() throws Exception {
        MusicPlayerActivity player = startPlayer();

        RecyclerView albums = grid(player, 1);
        // Waiting for two lookups as well as the City Lights cover lets the Small Rooms lookup be
        // answered too, so its default cover below is final.
        waitFor(() -> shows(image(albums, "City Lights"), CITY_LIGHTS) && images.lookups.get() >= 2);
        // Gives any late result time to arrive before default images are asserted.
        settle();
        // The service has no cover of Small Rooms; the Download album is not looked up.
        assertTrue(showsResource(image(albums, "Small Rooms"), R.drawable.default_cover));
        assertTrue(showsResource(image(albums, "Download"), R.drawable.default_cover));

        RecyclerView artists = grid(player, 2);
        waitFor(() -> shows(image(artists, "Aria Lane"), ARIA_LANE));
        // The card titled with the MediaStore's unknown marker keeps the default singer image.
        assertTrue(showsResource(image(artists, "<unknown>"), R.drawable.default_singer));
        // The card panel's background colour is taken from the loaded image, so it ends up near
        // ARIA_LANE once the palette is computed.
        waitFor(() -> close(((ColorDrawable) card(artists, "Aria Lane").findViewById(R.id.card_panel)
                .getBackground()).getColor(), ARIA_LANE));

        // Robolectric only records the started activity, so the test builds DetailActivity itself
        // from the recorded intent.
        card(artists, "Aria Lane").performClick();
        Host.idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, next).setup().get();
        // The detail screen's cover shows the same artist image as the card.
        waitFor(() -> shows((ImageView) detail.findViewById(R.id.coverImage), ARIA_LANE));
    }

    @Test
    public void onMobileDataImagesWaitForTheChoiceAndAreRefusedUnlessAllowed() throws Exception {
        // Set before the player starts, so the first image lookups happen on mobile data.
        Host.useNetwork(ConnectivityManager.TYPE_MOBILE);
        MusicPlayerActivity player = startPlayer();
        RecyclerView artists = grid(player, 2);
        // The prompt asking whether to download images appears before any lookup runs.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_download_image_title), dialog.getTitleView().getText().toString());
        // The lookups wait for an answer: back leaves the prompt open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Cards rebound while their lookup waits start no second one.
        artists.getAdapter().notifyDataSetChanged();
        // Advances the main looper's clock so work posted with a delay by the rebinding also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        // While the prompt is open, no lookup and no download has happened at all.
        assertEquals(0, images.lookups.get() + images.downloads.get());
        assertTrue(showsResource(image(artists, "Aria Lane"), R.drawable.default_singer));

        // The negative button refuses images on mobile data, which releases the waiting lookups.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Album cards rebound before their lookup ends may repeat it: four or more.
        waitFor(() -> images.lookups.get() >= 4);
        settle();
        // The rebind made no second artist lookup, and a refusal downloads nothing.
        assertEquals(2, images.artistLookups.get());
        assertEquals(0, images.downloads.get());
        // Refused, the artist and album cards keep their default images.
        assertTrue(showsResource(image(artists, "Aria Lane"), R.drawable.default_singer));
        assertTrue(showsResource(image(grid(player, 1), "City Lights"), R.drawable.default_cover));
        // Embedded art is local: it shows whatever the choice.
        assertFalse(showsResource(image(grid(player, 1), "First Light"), R.drawable.default_cover));
    }

    @Test
    public void aFirstCheckMadeOnWifiStillAsksOnMobileData() throws Exception {
        // A first start on Wi-Fi loads the artist image before the network changes.
        RecyclerView artists = grid(startPlayer(), 2);
        waitFor(() -> shows(image(artists, "Aria Lane"), ARIA_LANE));
        Host.useNetwork(ConnectivityManager.TYPE_MOBILE);
        // A second player started on mobile data must still show the prompt, which the wait below
        // requires.
        grid(startPlayer(), 2);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
    }

    /**
     * Robolectric's setup() runs create through resume; Host.idle then runs the work this startup
     * left pending.
     */
    private static MusicPlayerActivity startPlayer() {
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        Host.idle();
        return player;
    }

    /**
     * The page must be current and idled before its fragment has a view; that view is the grid
     * itself.
     */
    private static RecyclerView grid(MusicPlayerActivity player, int page) {
        ViewPager pager = (ViewPager) player.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        Host.idle();
        return (RecyclerView) ((FragmentCachePagerAdapter) pager.getAdapter()).getFragment(page).getView();
    }

    /**
     * Searches only the grid's attached children, so the card must be laid out on screen; a
     * missing card fails the test.
     */
    private static View card(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (title.equals(((TextView) card.findViewById(R.id.card_title)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("No card " + title);
    }

    private static ImageView image(RecyclerView grid, String title) {
        return (ImageView) card(grid, title).findViewById(R.id.card_image);
    }

    /**
     * Whether the view shows a loaded image of that colour (the stand-in's images are plain).
     */
    private static boolean shows(ImageView view, int color) {
        Drawable drawable = view.getDrawable();
        // Glide's crossfade wraps the image in a TransitionDrawable whose layer 1 is the new
        // image.
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        // Both drawable types are unpacked to their bitmap; any other drawable, such as a
        // placeholder, counts as no loaded image.
        Bitmap bitmap = drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap()
                : drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // One centre pixel is enough because the served images are a single colour.
        return bitmap != null && close(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), color);
    }

    private boolean showsResource(ImageView view, int drawable) {
        // Each getDrawable call returns a new drawable, but those made from one resource share a
        // ConstantState, so comparing states tells which resource is shown.
        return view.getDrawable().getConstantState() == ContextCompat.getDrawable(app, drawable).getConstantState();
    }

    /**
     * Within the rounding of Palette's quantizer.
     */
    private static boolean close(int actual, int expected) {
        // Each channel may differ by up to 10: (45, 85, 205) matches ARIA_LANE (40, 90, 200).
        return Math.abs(Color.red(actual) - Color.red(expected)) <= 10
                && Math.abs(Color.green(actual) - Color.green(expected)) <= 10
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= 10;
    }

    /**
     * Up to 100 rounds of idling and a real 100 ms sleep, about 10 s, which gives work off the
     * main thread time to finish.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Host.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }

    /**
     * Time for pending background work to arrive, so that what did not happen can be checked.
     */
    private static void settle() throws InterruptedException {
        // Five rounds of sleeping and idling, about half a second, with no condition to stop
        // early.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            Host.idle();
        }
    }
}
