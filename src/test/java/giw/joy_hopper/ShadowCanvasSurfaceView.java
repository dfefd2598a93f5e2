package giw.joy_hopper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part, for tests only: a SurfaceView whose holder hands out a Canvas over a Bitmap,
 * keeps the last posted frame, and calls its callbacks as the window would.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class Holder extends FakeSurfaceHolder {
        public volatile Canvas frame;
        public volatile int frames;
        private int width, height;

        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frame = canvas;
            frames++;
        }

        /** surfaceCreated, as the window calls it once the surface exists. */
        public void create() {
            for (SurfaceHolder.Callback c : getCallbacks()) c.surfaceCreated(this);
        }

        /** surfaceChanged, with the size that the canvases then have. */
        public void change(int width, int height) {
            this.width = width;
            this.height = height;
            for (SurfaceHolder.Callback c : getCallbacks()) c.surfaceChanged(this, 1, width, height);
        }

        public void destroy() {
            for (SurfaceHolder.Callback c : getCallbacks()) c.surfaceDestroyed(this);
        }
    }
}
