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
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the app as a player would, with Robolectric as its host: 960 pixels wide, so disp_ps is 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCanvasSurfaceView.class)
public class GameTest {
    static final Pattern SPRITE = Pattern.compile("at \\((-?[\\d.E]+),(-?[\\d.E]+)\\)");
    MyActivity activity;
    GameView view;
    ShadowCanvasSurfaceView.Holder holder;

    @Before
    public void host() {
        // The host decodes the media that MediaPlayer.create opens: one second of sound each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameView.rnd = new Random(1);
    }

    /** Starts MyActivity as the launcher does, and lays out its surface. */
    void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MyActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.view);
        holder = (ShadowCanvasSurfaceView.Holder) view.getHolder();
        holder.change(960, 1236);
    }

    /** Picks a difficulty in the dialog, touches the title screen and runs the first game tick. */
    void start(int nanido) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(nanido);
        touch(10, 10);
        view.gameMessage(holder);
        view.gameMain(holder);
    }

    /** Taps the first character where it was drawn, `taps` times, then leaves the rest to fall. */
    void playToGameOver(int taps, int lives) {
        for (int i = 0; i < taps; i++) {
            tapCharacter();
        }
        for (int i = 0; i < 1000 && plays(R.raw.se_dmg) < lives; i++) {
            view.gameMain(holder);
        }
        assertEquals(lives, plays(R.raw.se_dmg));
        view.gameMessage(holder);
    }

    void tapCharacter() {
        float[] at = character();
        touch(at[0], at[1]);
        view.gameMain(holder);
    }

    void touch(float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Screen position of the first character in the last frame. */
    float[] character() {
        Matcher m = SPRITE.matcher(shadowOf(holder.frame).getDescription());
        m.find();    // the background
        assertTrue(m.find());
        return new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2))};
    }

    String frame() {
        ShadowCanvas canvas = shadowOf(holder.frame);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            text.append(canvas.getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }

    ShadowSoundPool pool() {
        return shadowOf(Sound.soundPool);
    }

    int plays(int sound) {
        return pool().getResourcePlaybacks(sound).size();
    }

    /** The host finishes loading whichever of these sounds is loading. */
    void loaded(int... sounds) {
        for (int sound : sounds) {
            try {
                pool().notifyResourceLoaded(sound, true);
            } catch (IllegalArgumentException notLoading) {
            }
        }
    }

    int[] scoreFile() throws Exception {
        DataInputStream in = new DataInputStream(activity.openFileInput(GameView.GAME_FILENAME));
        return new int[]{in.readInt(), in.readInt(), in.readInt()};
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
        bgm.invokeCompletionListener();
        assertEquals(State.STARTED, bgm.getState());

        assertTrue(pool().wasResourcePlayed(R.raw.se_ok));
        loaded(R.raw.title1);
        assertTrue(pool().wasResourcePlayed(R.raw.title1));
        view.gameMessage(holder);
        assertEquals("       [ JOY HOPPER ]\n       - Please Touch -\n", frame());
    }
}
