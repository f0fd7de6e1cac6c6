/*
 * Runs each test once per package row, with the same views and resource ids. setUp installs a
 * fresh FakeMediaStore and registers the track durations with ShadowMediaPlayer. The helpers
 * launch MainActivity, tap a row and build ToPlay from the intent it started. Every MediaPlayer
 * the app creates is collected in creation order, so player() is the newest one and older ones can
 * still be checked. Views and timers advance only when the main looper is idled or its clock
 * moved, so tests do that before reading rows, progress or positions.
 */
package com.music.player.aj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of ../shared/JOBS.md, each run for both packages of the app. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * play() adds these as rows "Track 0" to "Track 2"; track i is registered with a duration of
     * 60000 + i ms.
     */
    private static final List<String> PATHS = Arrays.asList("/music/a.mp3", "/music/b.mp3", "/music/c.mp3");

    /**
     * Each row is {label, launcher activity, player activity}; the label feeds only the "{0}" test
     * name, and the constructor ignores it.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> packages() {
        return Arrays.asList(
                new Object[]{"com.music.player.aj", MainActivity.class, ToPlay.class},
                new Object[]{"com.example.hp.mediaplayertest", com.example.hp.mediaplayertest.MainActivity.class,
                        com.example.hp.mediaplayertest.ToPlay.class});
    }

    private final Class<? extends Activity> main;
    private final Class<? extends Activity> toPlay;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the listener that setUp installs.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private FakeMediaStore store;
    /**
     * Controller of the ToPlay built by play(), kept so tests can destroy or recreate that screen.
     */
    private ActivityController<? extends Activity> screen;

    public JobsTest(String name, Class<? extends Activity> main, Class<? extends Activity> toPlay) {
        this.main = main;
        this.toPlay = toPlay;
    }

    @Before
    public void setUp() {
        store = FakeMediaStore.register();
        // MediaPlayer's sound is the host's: ShadowMediaPlayer knows each track by its duration.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (int i = 0; i < PATHS.size(); i++) {
            // Durations differ by 1 ms: track 1 lasts 60001 ms, the seek bar maximum that the tap
            // test expects. A path outside PATHS, such as /music/gone.mp3, gets no media info.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, track(i)), new MediaInfo(60000 + i, 0));
        }
    }

    /** Starts this package's MainActivity from the manifest's launcher intent, as Android does. */
    private Activity launch() {
        // Resolving the intent makes the manifest declare main as a MAIN/LAUNCHER activity of this
        // package; setup() then creates, starts, resumes and shows it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(main.getName())) {
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                return Robolectric.buildActivity(main, launcher).setup().get();
            }
        }
        throw new AssertionError(main.getName() + " is no launcher activity");
    }

    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        // List rows exist as child views only after layout, which the idle completes; only
        // attached children are read.
        idleMainLooper();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i)).getText().toString());
        return rows;
    }

    private static Uri track(int i) {
        return Uri.fromFile(new File(PATHS.get(i)));
    }

    /** Lists the three tracks, taps row i and starts ToPlay from the intent that MainActivity built. */
    private Activity play(int i) {
        // Rows are appended in PATHS order, so a test that adds a row first, as the missing-track
        // test does, shifts what row i plays.
        for (int t = 0; t < PATHS.size(); t++) store.addAudio("Track " + t, PATHS.get(t), "1");
        shadowOf(app).grantPermissions(READ);
        Activity list = launch();
        ListView listView = list.findViewById(R.id.listView);
        shadowOf(listView).performItemClick(i);
        // Robolectric records the started intent instead of opening it. ToPlay is then built from
        // that same intent, so its extras are the ones MainActivity wrote.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(toPlay.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(toPlay, intent).setup();
        return screen.get();
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private void assertPlaying(int track) {
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertEquals(DataSource.toDataSource(app, track(track)), shadowOf(player()).getDataSource());
    }

    /** Writes a square PNG of the given width to stand for a picture on the device. */
    private File png(String name, int width) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Height equals width, so the intrinsic width tells two pictures apart.
            Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File zozo() {
        // Holds the display name of the chosen background.
        return new File(Environment.getExternalStorageDirectory(), "Zozo.txt");
    }

    // Job 1: list the music

    @Test
    public void listsTheTitlesOfMusicRowsOnly() {
        store.addAudio("First", "/music/1.mp3", "1");
        // The store does not filter on isMusic, so leaving "Ringtone" out of the list is up to the
        // app.
        store.addAudio("Ringtone", "/ring/r.ogg", "0");
        store.addAudio("Second", "/music/2.mp3", "1");
        shadowOf(app).grantPermissions(READ);
        Activity activity = launch();
        // The cast fails unless the launcher activity is an AppCompatActivity.
        assertNotNull(((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar());
        assertEquals(Arrays.asList("First", "Second"), rows(activity));
        SeekBar bar = activity.findViewById(R.id.seekBar);
        // Moving MainActivity's seek bar only has to run without an exception.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
    }

    @Test
    public void emptyStoreGivesAnEmptyList() {
        shadowOf(app).grantPermissions(READ);
        // Reads the adapter rather than the child views, so no idle is needed.
        assertEquals(0, ((ListView) launch().findViewById(R.id.listView)).getAdapter().getCount());
    }

    // Job 2: ask for storage access

    @Test
    public void rationaleRequestsCode3AndGrantLists() {
        store.addAudio("First", "/music/1.mp3", "1");
        // With a rationale to show, launch must request the permission with code 3. Without one,
        // as in the settings tests, it opens the app's details page with code 4.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        Activity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Arrays.asList(READ), Arrays.asList(request.requestedPermissions));
        assertEquals(Arrays.asList(), rows(activity));

        // The grant comes before the callback, so any permission check made while handling it sees
        // the grant.
        shadowOf(app).grantPermissions(READ);
        activity.onRequestPermissionsResult(3, new String[]{READ}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("First"), rows(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedOrEmptyPermissionResultFinishes() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        Activity denied = launch();
        denied.onRequestPermissionsResult(3, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        Activity cancelled = launch();
        // Empty arrays, as a dismissed request dialog gives, must finish the activity as well.
        cancelled.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void withoutRationaleSettingsOpenAndReturnGrantedLists() {
        store.addAudio("First", "/music/1.mp3", "1");
        Activity activity = launch();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());

        shadowOf(app).grantPermissions(READ);
        // This test returns RESULT_CANCELED with the permission granted and must list. The next
        // test returns RESULT_OK without it and must finish. So the permission decides the
        // outcome, not the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("First"), rows(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsReturnWithoutPermissionFinishes() {
        Activity activity = launch();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    // Job 3: play a tapped track

    @Test
    public void tappedTrackPlaysAndTheBarFollowsIt() {
        Activity activity = play(1);
        Intent intent = activity.getIntent();
        assertEquals(track(1), intent.getData());
        // The whole path list and the tapped index travel as extras "array_data" and "POS".
        assertEquals(PATHS, intent.getStringArrayListExtra("array_data"));
        assertEquals(1, intent.getIntExtra("POS", -1));
        assertPlaying(1);

        SeekBar bar = activity.findViewById(R.id.seekBar2);
        assertEquals(60001, bar.getMax());
        // Moving the virtual clock runs the bar updates; the progress follows the player's
        // position: 1000 after one second, 2000 after two.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1000, bar.getProgress());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2000, bar.getProgress());
    }

    @Test
    public void missingTrackPlaysNothingAndTheScreenStillWorks() {
        store.addAudio("Gone", "/music/gone.mp3", "1");
        Activity activity = play(0);
        SeekBar bar = activity.findViewById(R.id.seekBar2);
        // With no playable track, the bar and Back still must not throw.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Job 4: next track

    @Test
    public void nextPlaysTheFollowingTrackAndWrapsToTheFirst() {
        Activity activity = play(1);
        activity.findViewById(R.id.next_icon).performClick();
        assertPlaying(2);
        // From track 1, next plays track 2 without the toast; from the last track it wraps to 0
        // and shows "To first".
        assertFalse(ShadowToast.showedToast("To first"));
        activity.findViewById(R.id.next_icon).performClick();
        assertTrue(ShadowToast.showedToast("To first"));
        assertPlaying(0);
    }

    // Job 5: previous track

    @Test
    public void previousPlaysTheTrackBeforeAndStopsAtTheFirst() {
        Activity activity = play(1);
        activity.findViewById(R.id.previes_icon).performClick();
        assertPlaying(0);
        // At track 0, previous must create no player. Next then plays track 1, which shows the
        // position stayed at 0.
        int created = players.size();
        activity.findViewById(R.id.previes_icon).performClick();
        assertEquals(created, players.size());
        activity.findViewById(R.id.next_icon).performClick();
        assertPlaying(1);
    }

    // Job 6: play / pause

    @Test
    public void playIconStopsThenResumesAtTheBarPosition() {
        Activity activity = play(0);
        ImageView icon = activity.findViewById(R.id.play_icon);
        SeekBar bar = activity.findViewById(R.id.seekBar2);
        // Plays 2.5 s so the stop position is not zero.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2500));
        MediaPlayer first = player();
        // As on a device, a call that the player's state does not allow is an error.
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        // Tapping while playing must stop the player, not pause it, and show pause_icon.
        icon.performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(first).getState());
        assertEquals(R.drawable.pause_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        int stoppedAt = first.getCurrentPosition();
        // Neither time passing nor a bar move may restart the stopped player; under ASSERT, a call
        // its state forbids would throw.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(first).getState());

        icon.performClick();
        idleMainLooper();
        // Resuming uses a new player for track 0 and releases the stopped one (END). The new
        // player starts where the first stopped, not at the 1000 sent while stopped.
        assertPlaying(0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(stoppedAt, player().getCurrentPosition());
        // Seeks after resuming reach the new player.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        idleMainLooper();
        assertEquals(5000, player().getCurrentPosition());
        assertEquals(R.drawable.play_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    // Job 7: seek

    @Test
    public void draggingTheBarSeeksThePlayer() {
        Activity activity = play(0);
        SeekBar bar = activity.findViewById(R.id.seekBar2);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        // The idle lets any posted work finish before the position is read.
        idleMainLooper();
        assertEquals(30000, player().getCurrentPosition());
    }

    // Job 8: choose a background

    @Test
    public void chosenBackgroundShowsAndItsNameIsSaved() throws Exception {
        Activity activity = play(0);
        shadowOf(activity).clickMenuItem(R.id.chose_background);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The menu item must start an image picker with request code 2.
        assertEquals(2, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // The picked URI carries the fake store's id, so the app can resolve the name and the file
        // through query and openFile.
        Uri picked = store.addImage("beach.png", png("beach.png", 4));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(((ImageView) activity.findViewById(R.id.viewimage)).getDrawable());
        // Zozo.txt must hold the bare display name, with no path.
        assertEquals("beach.png", new String(Files.readAllBytes(zozo().toPath()), StandardCharsets.UTF_8));
    }

    // Job 9: keep the background

    @Test
    public void savedBackgroundIsShownOnStart() throws Exception {
        // Only the second image, the 4-pixel one, is named in Zozo.txt, so width 4 shows the app
        // looked up the saved name rather than taking the first image.
        store.addImage("other.png", png("other.png", 2));
        store.addImage("beach.png", png("beach.png", 4));
        Files.write(zozo().toPath(), "beach.png".getBytes(StandardCharsets.UTF_8));
        Activity activity = play(0);
        assertEquals("beach.png", ShadowToast.getTextOfLatestToast());
        ImageView image = activity.findViewById(R.id.viewimage);
        assertEquals(4, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void withoutZozoTxtAnErrorShowsAndNoImage() {
        Activity activity = play(0);
        // Without Zozo.txt, the latest toast starts with "Error :" and no background is set.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error :"));
        assertNull(((ImageView) activity.findViewById(R.id.viewimage)).getDrawable());
    }

    // Job 10: leave the player

    @Test
    public void backReleasesThePlayerAndCloses() throws Exception {
        Activity activity = play(0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back must release the player (END).
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        screen.destroy();
        // Read by reflection; getDeclaredField throws if ToPlay has no field named handler. After
        // destroy, no message with what 0 may remain.
        Field handler = toPlay.getDeclaredField("handler");
        handler.setAccessible(true);
        assertFalse(((Handler) handler.get(activity)).hasMessages(0));
    }

    @Test
    public void rotationReleasesThePlayerOfTheOldScreen() {
        play(0);
        MediaPlayer first = player();
        // recreate builds a new ToPlay from the same intent. The old screen's player must be
        // released, and a new one must play track 0.
        screen.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlaying(0);
    }
}
