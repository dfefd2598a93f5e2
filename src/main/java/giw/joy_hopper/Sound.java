/*
 * Wraps a SoundPool of short effects and a looping MediaPlayer for background music. The
 * constructor preloads effects into fixed slots of se that callers index through playSe, keeping
 * slot LP_NO for one sound loaded on demand by loadPlaySe. Loading is asynchronous, so the
 * load-complete listener plays that sample once it is ready. end releases both players.
 */
package giw.joy_hopper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class Sound {
    public static MediaPlayer mediaPlayer;    // BGM
    public static SoundPool soundPool;    // SE
    /**
     * SoundPool sample ids: slots 2 to 6 touch, 7 to 12 score milestones, 13 on demand, 14 to 16
     * start; 0 marks an empty on-demand slot.
     */
    private int[] se = new int[32];
    public static int LP_NO = 13;    // slot for sounds loaded and played on demand
    private int lp_stream = 0;    // stream id of the on-demand sound playing

    public Sound(Context context) {
        // At most 20 streams play at once.
        soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
        se[0] = soundPool.load(context, R.raw.se_ok, 1);
        se[1] = soundPool.load(context, R.raw.se_dmg, 1);
        // touch sounds
        se[2] = soundPool.load(context, R.raw.tc1, 1);
        se[3] = soundPool.load(context, R.raw.tc2, 1);
        se[4] = soundPool.load(context, R.raw.tc3, 1);
        se[5] = soundPool.load(context, R.raw.tc4, 1);
        se[6] = soundPool.load(context, R.raw.tc5, 1);
        // score milestone sounds
        se[7] = soundPool.load(context, R.raw.sc50, 1);
        se[8] = soundPool.load(context, R.raw.sc100, 1);
        se[9] = soundPool.load(context, R.raw.sc150, 1);
        se[10] = soundPool.load(context, R.raw.sc200, 1);
        se[11] = soundPool.load(context, R.raw.sc250, 1);
        se[12] = soundPool.load(context, R.raw.sc300, 1);

        LP_NO = 13;
        se[LP_NO] = 0;
        // start sounds
        se[14] = soundPool.load(context, R.raw.start1, 1);

        se[15] = soundPool.load(context, R.raw.start2, 1);

        se[16] = soundPool.load(context, R.raw.start3, 1);


        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
                // Preloaded samples also fire this listener but are not played; only the current
                // on-demand id matches.
                if (sampleId == se[LP_NO]) {
                    // play the on-demand sound as soon as it is loaded
                    lp_stream = soundPool.play(sampleId, 1f, 1f, 1, 0, 1);
                }
            }

        });
    }

    public void playSe(int no) {
        soundPool.play(se[no], 1f, 1f, 1, 0, 1);
    }

    /**
     * Stops and unloads the previous on-demand sound first, so only one is held; playback waits
     * for the load-complete listener.
     */
    public void loadPlaySe(int soundid) {
        if (se[LP_NO] != 0) {
            soundPool.stop(lp_stream);
            soundPool.unload(se[LP_NO]);
            se[LP_NO] = 0;
        }
        se[LP_NO] = soundPool.load(MyActivity.context, soundid, 1);
    }


    public void playBGM(Context context) {
        mediaPlayer = MediaPlayer.create(context, R.raw.bgm);
        mediaPlayer.start();
        // Restarting on completion loops the music.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    public void stopBGM() {
        mediaPlayer.stop();
    }

    /**
     * Both statics are nulled, so calls that use soundPool need a new Sound afterwards.
     */
    public void end() {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        soundPool.release();
        soundPool = null;
    }
}
