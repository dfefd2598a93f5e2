/*
 * Drives the game through Robolectric as a player would. Each test launches MyActivity and lays
 * out a 960 by 1236 surface, then calls gameMessage and gameMain by hand, one tick at a time; only
 * the surface test runs the drawing loop itself. Touches go in as ACTION_DOWN events. Results are
 * read from three places: the text and bitmap draws of the last posted Canvas, the shadow
 * SoundPool's playback counts, and the score file. The helpers share activity, view and holder, so
 * launch must run before any of them.
 */
package giw.joy_hopper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the app as a player would, with Robolectric as its host: 960 pixels wide, so disp_ps is 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCanvasSurfaceView.class)
public class GameTest {
    /**
     * Captures the x and y, in pixels, of each bitmap draw listed in a ShadowCanvas description.
     */
    static final Pattern SPRITE = Pattern.compile("at \\((-?[\\d.]+),(-?[\\d.]+)\\) with height");
    static final int[] TOUCH = {R.raw.tc1, R.raw.tc2, R.raw.tc3, R.raw.tc4, R.raw.tc5};
    static final int[] START = {R.raw.start1, R.raw.start2};
    MyActivity activity;
    GameView view;
    ShadowCanvasSurfaceView.Holder holder;

    @Before
    public void host() {
        // The host decodes the media that MediaPlayer.create opens: one second of sound each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A fixed seed keeps GameView's random choices the same on every run, so the counts and
        // xor checks below are repeatable.
        GameView.rnd = new Random(1);
    }

    /** Starts MyActivity as the launcher does, and lays out its surface. */
    void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MyActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.view);
        holder = (ShadowCanvasSurfaceView.Holder) view.getHolder();
        // Sets the size that later canvases get, then reports it to the view through
        // surfaceChanged.
        holder.change(960, 1236);
    }

    /**
     * Picks a difficulty in the dialog, touches the title's message band where the first character
     * spawns, and runs the first game tick.
     */
    void start(int nanido) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(nanido);
        // 380,400 pixels is 190,200 game units; gameMessage consumes this touch before gameMain
        // runs the first tick.
        touch(380, 400);
        view.gameMessage(holder);
        view.gameMain(holder);
    }

    /**
     * Taps the first character where it was drawn, `taps` times, then leaves them all to fall,
     * seeing that the side walls turn each back within the 480 game units.
     */
    void playToGameOver(int taps, int lives) {
        for (int i = 0; i < taps; i++) {
            tapCharacter();
        }
        // Dividing by 2 turns pixels into game units, and the 10 units of slack on each side allow
        // a character drawn slightly past a wall.
        for (int i = 0; i < 1000 && plays(R.raw.se_dmg) < lives; i++) {
            view.gameMain(holder);
            for (float[] at : characters()) {
                assertTrue(at[0] / 2 >= -10 && at[0] / 2 <= 384 + 10);
            }
        }
        // Fails if the 1000 ticks ran out first, or if one tick pushed the count past lives; for
        // example, start(2) expects exactly 3.
        assertEquals(lives, plays(R.raw.se_dmg));
    }

    void tapCharacter() {
        // Touches the top-left corner where the first character was drawn, then ticks so that the
        // touch is handled.
        float[] at = characters().get(0);
        touch(at[0], at[1]);
        view.gameMain(holder);
    }

    void touch(float x, float y) {
        // Down time, event time and metaState are all 0, and no matching ACTION_UP is sent.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Screen positions of the characters in the last frame. */
    List<float[]> characters() {
        List<float[]> at = new ArrayList<>();
        // The description lists the draws of the last posted frame in draw order, so matches
        // follow that order.
        Matcher m = SPRITE.matcher(shadowOf(holder.frame).getDescription());
        m.find();    // the background
        while (m.find()) at.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))});
        return at;
    }

    String frame() {
        ShadowCanvas canvas = shadowOf(holder.frame);
        StringBuilder text = new StringBuilder();
        // Each drawText of the last frame becomes one line, so assertions compare whole lines with
        // their trailing newlines.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            text.append(canvas.getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }

    ShadowSoundPool pool() {
        return shadowOf(Sound.soundPool);
    }

    /** How often these sounds played, together. */
    int plays(int... sounds) {
        int plays = 0;
        // Counts every playback, repeats included, across all the given resources; a resource that
        // never played must add 0, as the title-touch test expects.
        for (int sound : sounds) plays += pool().getResourcePlaybacks(sound).size();
        return plays;
    }

    /** The host finishes loading whichever of these sounds is loading. */
    void loaded(int... sounds) {
        for (int sound : sounds) {
            try {
                // notifyResourceLoaded throws IllegalArgumentException for a resource that is not
                // loading. The exception is swallowed so callers can pass every candidate of a
                // random pick.
                pool().notifyResourceLoaded(sound, true);
            } catch (IllegalArgumentException notLoading) {
            }
        }
    }

    int[] scoreFile() throws Exception {
        try (DataInputStream in = new DataInputStream(activity.openFileInput(GameView.GAME_FILENAME))) {
            // Three big-endian ints, indexed by difficulty: the HARD game in the losing test
            // leaves {0, 0, 1}, and the NORMAL game in highScoresSurviveRestart leaves {0, 2, 0}.
            return new int[]{in.readInt(), in.readInt(), in.readInt()};
        }
    }

    void writeScoreFile(int... scores) throws Exception {
        DataOutputStream out = new DataOutputStream(
                RuntimeEnvironment.getApplication().openFileOutput(GameView.GAME_FILENAME, 0));
        for (int score : scores) out.writeInt(score);
        out.close();
    }

    @Test
    public void launchShowsDifficultyDialogOverTitle() {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"EASY", "NORMAL", "HARD"}, shadowOf(dialog).getItems());
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());

        ShadowMediaPlayer bgm = shadowOf(Sound.mediaPlayer);
        assertEquals(State.STARTED, bgm.getState());
        // Completion leaves the player STARTED, so the music goes on after it ends.
        bgm.invokeCompletionListener();
        assertEquals(State.STARTED, bgm.getState());

        assertTrue(pool().wasResourcePlayed(R.raw.se_ok));
        // title1 plays only once the load it queued completes.
        loaded(R.raw.title1);
        assertTrue(pool().wasResourcePlayed(R.raw.title1));
        view.gameMessage(holder);
        assertEquals("       [ JOY HOPPER ]\n       - Please Touch -\n", frame());
    }

    @Test
    public void pickingDifficultySetsItAndPlaysTitleVoice() {
        launch();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, MyActivity.nanido);
        assertEquals("\u753b\u9762\u3092\u30bf\u30c3\u30c1\u3067\u30b2\u30fc\u30e0\u30b9\u30bf\u30fc\u30c8\uff01",
                ShadowToast.getTextOfLatestToast());
        // title1 was replaced before its load completed, so it never plays.
        loaded(R.raw.title1, R.raw.title2, R.raw.title3);
        assertFalse(pool().wasResourcePlayed(R.raw.title1));
        assertTrue(pool().wasResourcePlayed(R.raw.title2) ^ pool().wasResourcePlayed(R.raw.title3));
    }

    @Test
    public void touchOnTitleStartsGameWithLivesOfDifficulty() {
        launch();
        start(2);
        // The title touch plays exactly one start voice and is not counted as a character tap.
        assertEquals(1, plays(START));
        assertTrue(frame().startsWith("LIFE  3 \u25a0\u25a0\u25a0\nSCORE  0\n"));
        assertEquals(0, plays(TOUCH));
    }

    @Test
    public void tappingCharactersScoresAndPlaysSounds() {
        launch();
        start(0);
        assertEquals("LIFE  7 \u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\nSCORE  0\n[EASY] HIGH SCORE  0\n"
                + "Presented by SampleStudio\n", frame());
        // Gravity: the fall speed grows by 1.1 game units, 2.2 pixels, each tick.
        float y1 = characters().get(0)[1];
        view.gameMain(holder);
        float y2 = characters().get(0)[1];
        view.gameMain(holder);
        assertEquals(2.2f, characters().get(0)[1] - 2 * y2 + y1, 0.01f);

        tapCharacter();
        assertTrue(frame().contains("SCORE  1\n"));
        assertEquals(1, plays(TOUCH));
        // Taps until the score shows three digits starting with 3; by then each of the six
        // milestone voices up to 300 must have played exactly once.
        while (!frame().matches("(?s).*SCORE  3\\d\\d\n.*")) {
            tapCharacter();
        }
        for (int sound : new int[]{R.raw.sc50, R.raw.sc100, R.raw.sc150, R.raw.sc200, R.raw.sc250, R.raw.sc300}) {
            assertEquals(1, plays(sound));
        }
    }

    @Test
    public void losingAllLivesEndsGameAndNewGameStartsAfterWait() throws Exception {
        launch();
        start(2);
        playToGameOver(1, 3);
        // After 1 tap and 3 hits on HARD, the new high score of 1 queues exactly one of two
        // voices.
        loaded(R.raw.high1, R.raw.high2);
        assertTrue(pool().wasResourcePlayed(R.raw.high1) ^ pool().wasResourcePlayed(R.raw.high2));
        // Only HARD's slot, index 2, changes.
        assertArrayEquals(new int[]{0, 0, 1}, scoreFile());

        // Touches during the 20 ticks after game over are discarded.
        int starts = plays(START);
        for (int i = 0; i < 20; i++) {
            touch(10, 10);
            view.gameMessage(holder);
        }
        assertEquals("GAME OVER : SCORE  1\n>> HIGH SCORE  1 <<\n", frame());
        // A 21st tick with no touch still starts nothing. The touch after the wait starts a new
        // game, and the following gameMain plays its start voice.
        view.gameMessage(holder);
        assertEquals(starts, plays(START));
        touch(10, 10);
        view.gameMessage(holder);
        view.gameMain(holder);
        assertEquals(starts + 1, plays(START));
        assertTrue(frame().startsWith("LIFE  3 \u25a0\u25a0\u25a0\nSCORE  0\n"));
    }

    @Test
    public void highScoresSurviveRestart() throws Exception {
        launch();
        start(1);
        playToGameOver(2, 5);
        // Launching again builds a new activity, which must reload the scores from the file
        // written at game over.
        launch();
        assertArrayEquals(new int[]{0, 2, 0}, scoreFile());
        start(1);
        assertTrue(frame().contains("[NORMAL] HIGH SCORE  2\n"));
    }

    @Test
    public void settingsShowsVersion() {
        launch();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Version 1.00", dialog.getTitle());
        assertEquals("Copyright SampleStudio", dialog.getMessage());
    }

    @Test
    public void surfaceRunsTheLoopUntilDestroyed() throws Exception {
        launch();
        // Kept before destroy so that its state can still be checked afterward.
        MediaPlayer bgm = Sound.mediaPlayer;
        holder.create();
        // The loop runs on GameView.service in another thread. This polls up to 100 times at 50
        // ms, about 5 seconds, for 3 posted frames, reading the volatile counter.
        for (int i = 0; i < 100 && holder.frames < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(frame().contains("[ JOY HOPPER ]"));
        holder.destroy();
        // Destroy must stop the loop: the executor terminates within a second, the music player
        // reaches END, and the pool becomes null.
        assertTrue(GameView.service.awaitTermination(1, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(State.END, shadowOf(bgm).getState());
        assertNull(Sound.soundPool);
    }

    @Test
    public void touchHitsOnlyWithinInclusiveBoxInGameUnits() {
        launch();
        ChrData c = new ChrData();
        c.x = 180;
        c.y = 190;
        // With the character at 180,190, the box spans 80 to 280 and 90 to 290. Both edges count
        // as hits, and 0.1 beyond an edge misses.
        assertTrue(view.chrHitTest(c, 80, 90) && view.chrHitTest(c, 280, 290));
        assertFalse(view.chrHitTest(c, 79.9f, 190) || view.chrHitTest(c, 180, 290.1f));

        start(0);
        float[] at = characters().get(0);
        touch(at[0], at[1] + 2 * 101);    // 101 game units below the character's corner
        view.gameMain(holder);
        assertTrue(frame().contains("SCORE  0\n"));
        assertEquals(0, plays(TOUCH));
    }

    @Test
    public void touchAndStartSoundsNeverRepeatTheLastOne() {
        launch();
        int last = -1;
        for (int i = 0; i < 30; i++) {
            pool().clearPlayed();
            view.gmPlayTC();
            int played = 0;
            while (plays(TOUCH[played]) == 0) played++;
            // Over 30 seeded draws, the same touch voice never plays twice in a row.
            assertNotEquals(last, played);
            last = played;
        }
        for (int i = 0; i < 10; i++) view.gmPlayStart();
        // With two start voices and no repeats, ten calls must alternate, giving 5 each.
        assertEquals(5, plays(R.raw.start1));
        assertEquals(5, plays(R.raw.start2));
    }

    @Test
    public void scoreFileMissingGivesZerosAndShortKeepsWhatItHeld() throws Exception {
        // The non-zero values show that launch overwrites hi_score even when no file exists.
        GameView.hi_score = new int[]{9, 9, 9};
        launch();
        assertArrayEquals(new int[]{0, 0, 0}, GameView.hi_score);
        writeScoreFile(42);
        // A file holding one int gives 42 for EASY and 0 for the rest, with no failure at end of
        // file.
        view.loadScore();
        assertArrayEquals(new int[]{42, 0, 0}, GameView.hi_score);
    }

    @Test
    public void lowerScoreKeepsHighScore() throws Exception {
        writeScoreFile(0, 0, 5);
        launch();
        start(2);
        playToGameOver(1, 3);
        view.gameMessage(holder);
        assertEquals("GAME OVER : SCORE  1\n>> HIGH SCORE  5 <<\n", frame());
        for (int high : new int[]{R.raw.high1, R.raw.high2}) {
            // Neither high-score voice is loading, so notifying either one throws: a score below
            // the stored 5 plays no high-score voice.
            assertThrows(IllegalArgumentException.class, () -> pool().notifyResourceLoaded(high, true));
        }
        // The stored 5 is left unchanged in the file.
        assertArrayEquals(new int[]{0, 0, 5}, scoreFile());
    }
}
