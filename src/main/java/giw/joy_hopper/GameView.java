/*
 * Runs a tap-to-keep-aloft game on a SurfaceView: characters launch from mid-field, fall under
 * gravity and cost a life at the bottom, and a tap near one throws it up for a point. A
 * single-thread executor started with the surface ticks every 50 ms and dispatches on game_mode: 0
 * title and 2 game over go to gameMessage, 1 goes to gameMain, which updates and then calls
 * gameDraw. Touches from the UI thread reach the tick through tcX and tcY. Positions use a 480 by
 * 618 logical space scaled to the screen by disp_ps, and per-difficulty high scores persist in a
 * private file.
 */
package giw.joy_hopper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static final int GAME_MX = 480;    // logical game width
    static final int GAME_MY = 618;    // logical game height
    static final float SEN_POSI = 500;    // top of the status panel
    /**
     * Subtracted from every live character's pow each tick, so upward speed drops by 1.1 units per
     * 50 ms tick until the character turns and falls.
     */
    static final float GRAVITY_PT = 1.1f;
    static final int TACH_END_Y = -60000;    // marks "no touch pending"
    static final String GAME_FILENAME = "score1.dat";

    /**
     * Created anew on each surfaceCreated and shut down in surfaceDestroyed.
     */
    public static ScheduledExecutorService service;
    public static Random rnd = new Random();
    /**
     * Screen size in pixels and pixels per game unit, all set in surfaceChanged.
     */
    public static int disp_mx, disp_my;
    public static float disp_ps;
    public static Sound se;
    /**
     * Best score per difficulty, indexed by MyActivity.nanido; loadScore fills all three and
     * saveScore writes all three back.
     */
    public static int[] hi_score = {0, 0, 0};
    public static int se_tc_bk = -1, se_start_bk = -1;    // last played sound, to avoid repeats

    private Paint p_text = new Paint();
    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();
    private RectF rc_dr2 = new RectF();
    /**
     * Screen pixels; only tcY is compared with TACH_END_Y, so tcX means something only while tcY
     * holds a real touch.
     */
    private float tcX, tcY = TACH_END_Y;
    private Bitmap image = null, imageH = null, image_bg = null;
    private Rect img_rc, img_bg_rc;
    private String mes_str, mes_str2;
    /**
     * Replaced from a per-difficulty table when play starts in gameMessage; gameInit copies it
     * into hp.
     */
    private int HP_MAX = 5;
    private int time_num = 0;
    private int game_mode;
    static final int CHR_MAX = 100;
    /**
     * Fixed pool: state 0 marks a free slot that the spawner may reuse, 1 a live character.
     */
    private ChrData[] chr = new ChrData[CHR_MAX];
    private int hp = HP_MAX;    // LIFE
    private int score = 0;
    /**
     * Ticks during which the game-over message discards touches; 20 ticks of 50 ms make one
     * second.
     */
    private int wait_cnt = 0;

    public GameView(Context context) {
        super(context);
        initial(context);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial(context);
    }

    public GameView(Context context, AttributeSet attrs,
                    int defStyle) {
        super(context, attrs, defStyle);
        initial(context);
    }

    /**
     * Shared by all constructors. The pool must be filled before gameInit, which writes every
     * slot's state.
     */
    private void initial(Context context) {
        se = new Sound(context);
        Resources res = context.getResources();

        image_bg = BitmapFactory.decodeResource(res, R.drawable.joy_bg);
        img_bg_rc = new Rect(0, 0, image_bg.getWidth(), image_bg.getHeight());

        image = BitmapFactory.decodeResource(res, R.drawable.joy_chr);
        img_rc = new Rect(0, 0, image.getWidth(), image.getHeight());

        // horizontally mirrored copy of the character
        matrix.preScale(-1.0f, 1.0f);
        // Drawn for characters with velocityX of zero or more; the unmirrored image is used while
        // moving left.
        imageH = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);

        // TEXT
        p_text.setColor(Color.argb(255, 240, 250, 100));
        p_text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        getHolder().addCallback(this);

        for (int i = 0; i < CHR_MAX; i++) {
            chr[i] = new ChrData();
        }

        // Sets game_mode to 1, which is overridden to the title mode below.
        gameInit();

        loadScore();
        se.playBGM(context);    // BGM

        // title screen
        game_mode = 0;
        mes_str = "       [ JOY HOPPER ]";
        mes_str2 = "       - Please Touch -";
        se.playSe(0);
        se.loadPlaySe(R.raw.title1);
    }

    private void gameInit() {
        game_mode = 1;
        time_num = 0;
        hp = HP_MAX;
        score = 0;
        tcY = TACH_END_Y;
        for (int i = 0; i < CHR_MAX; i++) {
            chr[i].state = 0;
        }
    }

    /**
     * The first tick runs 50 ms after scheduling; a game_mode other than 0, 1 or 2 makes a tick do
     * nothing.
     */
    private void startExecutor() {
        service = Executors.newSingleThreadScheduledExecutor();
        service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                switch (game_mode) {
                    case 0:
                    case 2:
                        gameMessage(getHolder());
                        break;
                    case 1:
                        gameMain(getHolder());

                        break;
                }

            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        disp_mx = width;
        disp_my = height;
        // Example: a 1080-pixel width gives 2.25, so game x 384 lands at pixel 864; y uses the
        // same factor.
        disp_ps = (float) width / GAME_MX;    // screen pixels per game unit
        Log.d("Debug", "X=" + width + ",Y=" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d("Debug", "01.Create");
        startExecutor();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        se.end();
        // Stops further ticks; a later surfaceCreated builds a new executor.
        service.shutdown();
    }

    /**
     * One play tick. On game over it returns before drawing, so the game-over text just put in
     * mes_str survives for gameMessage.
     */
    public void gameMain(SurfaceHolder holder) {
        time_num++;
        // One more character is allowed every 240 ticks, 12 seconds; for example tick 500 gives
        // 500 / 240 + 1 = 3, so slots 0 to 2 may be live.
        int num = (time_num / 240) + 1;    // number of characters allowed so far

        if (num > CHR_MAX) num = CHR_MAX;

        // spawn one new character in a free slot
        int i = 0;
        // Only the first free slot among the first num is filled, so at most one character appears
        // per tick.
        while (i < num) {
            ChrData c = chr[i];
            if (c.state == 0) {
                c.state = 1;
                // Start near mid-field: x 180 to 199, y 189 to 208, pow 3 to 22.9 upward,
                // velocityX -10 to 9.9.
                c.x = rnd.nextInt(20) + 190 - (20 / 2);
                c.y = rnd.nextInt(20) + 199 - (20 / 2);
                c.pow = rnd.nextInt(200) / 10.0f + 3;
                c.velocityX = rnd.nextInt(200) / 10.0f - 10;
                break;
            }
            i++;
        }

        float gm_tcX, gm_tcY;
        synchronized (this) {    // onTouchEvent sets the touch on the UI thread
            gm_tcX = tcX / disp_ps;
            gm_tcY = tcY / disp_ps;
            // Clearing here makes each touch count for one tick only; with no touch, gm_tcY is
            // TACH_END_Y / disp_ps, far above the field.
            tcY = TACH_END_Y;
        }

        boolean is_tc_se = false;
        for (i = 0; i < CHR_MAX; i++) {
            ChrData c = chr[i];
            if (c.state == 0) continue;

            // Overlapping characters can all be hit by one touch; each scores and is relaunched.
            if (chrHitTest(c, gm_tcX, gm_tcY)) {
                is_tc_se = true;
                score++;
                // Relaunch with pow 10 to 29.9 and velocityX -8 to 7.9; values inside (-1, 1)
                // become +2 or -2, so after a hit the sideways speed is at least 1.
                c.pow = rnd.nextInt(200) / 10.0f + 10;
                c.velocityX = rnd.nextInt(160) / 10.0f - 8.0f;
                if (c.velocityX < 1.0f && c.velocityX > -1.0f) {
                    if (rnd.nextBoolean()) {
                        c.velocityX = 2.0f;
                    } else {
                        c.velocityX = -2.0f;
                    }
                }
                // Runs after score++, so a milestone sound plays on the tick the score reaches it.
                gmPlaySc();
            }
            // bounce off the side walls
            c.x += c.velocityX;
            // 384 is the field width less the 96-unit sprite width; x is not clamped, only the
            // direction flips.
            if (c.x < 0 || c.x > (GAME_MX - 96)) {
                c.velocityX *= -1;
            }
            // pow is upward speed: with pow 10 the character rises 8.9 units this tick, and it
            // falls once pow goes negative.
            c.pow -= GRAVITY_PT;
            c.y -= c.pow;

            // fell off the bottom: lose a life
            if (c.y >= GAME_MY) {
                c.state = 0;
                hp--;
                se.playSe(1);
                if (hp <= 0) {
                    // On a new record the file is rewritten and a voice is picked by adding 0 or 1
                    // to high1, whose id is followed by high2.
                    if (hi_score[MyActivity.nanido] < score) {
                        hi_score[MyActivity.nanido] = score;
                        se.loadPlaySe(R.raw.high1 + rnd.nextInt(2));
                        saveScore();
                    }
                    mes_str = "GAME OVER : SCORE  " + score;
                    mes_str2 = ">> HIGH SCORE  " + hi_score[MyActivity.nanido] + " <<";
                    // gameInit sets mode 1, so mode 2 must be set after it.
                    gameInit();
                    game_mode = 2;
                    wait_cnt = 20;
                    se.playSe(0);
                    return;
                }
            }
        }
        // The touch sound plays once per tick however many characters were hit.
        if (is_tc_se) {
            gmPlayTC();
        }

        gameDraw(getHolder());
    }

    /**
     * Draws background, live characters and the status panel. It overwrites mes_str with the LIFE
     * line, so title or game-over text in mes_str holds only until the next play frame.
     */
    public void gameDraw(SurfaceHolder holder) {
        Canvas canvas = holder.lockCanvas();
        if (image != null) {
            paint.setAlpha(255);
            rc_dr2.set(0, 0, disp_mx, disp_my);
            canvas.drawBitmap(image_bg, img_bg_rc, rc_dr2, paint);

            // disp_mx / 5 pixels equals 96 game units since disp_ps is disp_mx / 480, e.g. 216
            // pixels at width 1080; height keeps the bitmap's aspect ratio.
            int wk = disp_mx / 5;    // character width on screen
            int wy = wk * img_rc.height() / img_rc.width();

            for (int i = 0; i < CHR_MAX; i++) {
                ChrData c = chr[i];
                if (c.state == 0) continue;

                // c.x and c.y are the sprite's top-left corner.
                float dx = c.x * disp_ps;
                float dy = c.y * disp_ps;

                rc_dr2.set(dx, dy, dx + wk, dy + wy);
                if (c.velocityX < 0) {
                    canvas.drawBitmap(image, img_rc, rc_dr2, paint);
                } else {
                    canvas.drawBitmap(imageH, img_rc, rc_dr2, paint);
                }
            }

            // status panel
            paint.setColor(Color.argb(180, 30, 50, 150));
            // The translucent panel covers game y 500 to the bottom, over any low characters.
            canvas.drawRect(0, SEN_POSI * disp_ps, disp_mx, disp_my, paint);

            float wx = 20 * disp_ps;
            p_text.setTextSize(20 * disp_ps);
            p_text.setColor(Color.argb(255, 255, 30, 70));
            // Text baselines fall at game y 530, 555, 580 and 610.
            float wy2 = SEN_POSI * disp_ps + 30 * disp_ps;

            // LIFE
            mes_str = "LIFE  " + hp + " ";
            for (int i = 0; i < hp; i++) {
                // One filled square per remaining life.
                mes_str += "\u25a0";
            }
            canvas.drawText(mes_str, wx, wy2, p_text);
            p_text.setColor(Color.argb(255, 240, 250, 100));
            wy2 += 25 * disp_ps;

            canvas.drawText("SCORE  " + score, wx, wy2, p_text);

            wy2 += 25 * disp_ps;
            canvas.drawText("[" + MyActivity.str_nanido[MyActivity.nanido] + "] HIGH SCORE  " + hi_score[MyActivity.nanido], wx, wy2, p_text);

            wy2 += 30 * disp_ps;
            canvas.drawText("Presented by SampleStudio", wx, wy2, p_text);
        }
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        synchronized (this) {    // a tick reads and clears the touch on the executor thread
            tcX = event.getX();
            tcY = event.getY();
        }

        return super.onTouchEvent(event);
    }

    /**
     * Hit when the touch, in game units, is within 100 units of the top-left corner on both axes,
     * edges included; a character at (200, 300) is hit by a tap at (290, 210).
     */
    public boolean chrHitTest(ChrData c, float mx, float my) {
        if ((c.x - 100 <= mx && c.x + 100 >= mx) &&
                (c.y - 100 <= my && c.y + 100 >= my)) {
            return true;
        }
        return false;
    }

    /**
     * Writes the three records as big-endian ints in index order, replacing the file; loadScore
     * reads the same order. Write failures are ignored.
     */
    public void saveScore() {
        try {
            FileOutputStream stream = MyActivity.context.openFileOutput(GAME_FILENAME, 0);
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeInt(hi_score[0]);
            dos.writeInt(hi_score[1]);
            dos.writeInt(hi_score[2]);
            dos.flush();
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Zeroes all records first, so a missing file yields zeros and a short or unreadable file
     * keeps only the ints read before the failure.
     */
    public void loadScore() {
        hi_score[0] = 0;
        hi_score[1] = 0;
        hi_score[2] = 0;

        FileInputStream fis;
        try {
            fis = MyActivity.context.openFileInput(GAME_FILENAME);
        } catch (FileNotFoundException e) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(fis);
            hi_score[0] = dis.readInt();
            hi_score[1] = dis.readInt();
            hi_score[2] = dis.readInt();
        } catch (Exception e) {
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
            }
        }
    }

    //=====================================================
    // When Touch
    //=====================================================
    public void gmPlayTC() {
        // Index 0 to 4 maps to pool slots 2 to 6; on the first call se_tc_bk is -1, so any index
        // is accepted.
        int n;
        do {
            n = rnd.nextInt(5);
        } while (n == se_tc_bk);    // never the same sound twice in a row
        se.playSe(n + 2);
        se_tc_bk = n;
    }

    //=====================================================
    // When Start
    //=====================================================
    public void gmPlayStart() {
        // Picks 0 or 1, different from the previous start, and plays pool slot 14 or 15.
        int n;
        do {
            n = rnd.nextInt(2);
        } while (n == se_start_bk);
        se.playSe(n + 1 + 13);
        se_start_bk = n;
    }

    //=====================================================
    // When Score
    //=====================================================
    public void gmPlaySc() {
        // Exact matches only: 50 to 300 in steps of 50 map to pool slots 7 to 12.
        switch (score) {
            case 50:
                se.playSe(7);
                break;
            case 100:
                se.playSe(8);
                break;
            case 150:
                se.playSe(9);
                break;
            case 200:
                se.playSe(10);
                break;
            case 250:
                se.playSe(11);
                break;
            case 300:
                se.playSe(12);
                break;
        }
    }

    /**
     * Static so the difficulty dialog can call it; it uses the static se, so a GameView must
     * already have been constructed. Adds 0 or 1 to title2's id, picking title2 or title3.
     */
    public static void gmPlayTitle() {
        se.loadPlaySe(R.raw.title2 + rnd.nextInt(2));
    }

    /**
     * Tick for the title and game-over screens. While wait_cnt counts down, touches are discarded;
     * after that a pending touch starts play and returns without drawing, otherwise both message
     * lines are drawn in a band from game y 200 to 290.
     */
    public void gameMessage(SurfaceHolder holder) {
        if (wait_cnt > 0) {
            wait_cnt--;
            tcY = TACH_END_Y;
        } else {
            if (tcY != TACH_END_Y) {    // touched: start the game
                gmPlayStart();
                tcY = TACH_END_Y;    // the start tap must not also hit the first character
                game_mode = 1;
                se.playSe(0);
                // hp is set here because gameInit ran with the earlier HP_MAX.
                HP_MAX = new int[]{7, 5, 3}[MyActivity.nanido];    // LIFE per difficulty
                hp = HP_MAX;
                return;
            }
        }

        Canvas canvas = holder.lockCanvas();

        paint.setAlpha(255);
        rc_dr2.set(0, 0, disp_mx, disp_my);
        canvas.drawBitmap(image_bg, img_bg_rc, rc_dr2, paint);

        paint.setColor(Color.argb(180, 30, 50, 150));
        float y = 200 * disp_ps;
        canvas.drawRect(0, y, disp_mx, y + 90 * disp_ps, paint);

        p_text.setTextSize(30 * disp_ps);
        float wk = 20 * disp_ps;
        canvas.drawText(mes_str, wk, 35 * disp_ps + y, p_text);
        canvas.drawText(mes_str2, wk, 75 * disp_ps + y, p_text);
        holder.unlockCanvasAndPost(canvas);
    }
}
