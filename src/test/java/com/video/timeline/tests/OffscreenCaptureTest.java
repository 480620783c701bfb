package com.video.timeline.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OffscreenCaptureTest {

    private static final int WIDTH = 8;
    private static final int HEIGHT = 4;

    private final BlockingQueue<Surface> surfaces = new LinkedBlockingQueue<>();
    private final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    private volatile Looper drawLooper;

    private final SurfaceEventListener listener = new SurfaceEventListener() {
        @Override
        public void onSurfaceAvailable(Surface surface) {
            drawLooper = Looper.myLooper();
            surfaces.add(surface);
        }

        @Override
        public void nextFrame(int position, int itemCount) {
            frames.add(position + "/" + itemCount);
        }
    };

    @Test
    public void offScreenRendererSavesEachCountedFrame() throws Exception {
        OffScreenRenderer renderer = new OffScreenRenderer(WIDTH, HEIGHT, listener);
        Surface surface = surfaces.poll(10, TimeUnit.SECONDS);
        renderer.configure();
        renderer.setItemCount(2);
        postFrames(surface, 3);

        assertEquals(List.of("0/2", "1/2"), frames);
        assertSavedFrames(2);
        renderer.release();
    }

    @Test
    public void offScreenRendererFailsWithoutItemCount() {
        OffScreenRenderer renderer = new OffScreenRenderer(WIDTH, HEIGHT, listener);

        RuntimeException e = assertThrows(RuntimeException.class, () -> renderer.onFrameAvailable(null));
        assertEquals("Frame count not set or is zero", e.getMessage());
    }

    @Test
    public void offscreenSurfaceSkipsTheLastRead() throws Exception {
        OffscreenSurface offscreenSurface = new OffscreenSurface(WIDTH, HEIGHT, listener);
        Surface surface = surfaces.poll(10, TimeUnit.SECONDS);
        offscreenSurface.setItemCount(3);
        offscreenSurface.configure();
        postFrames(surface, 4);

        assertEquals(List.of("1/3", "2/3", "3/3"), frames);
        assertSavedFrames(2);
        offscreenSurface.release();
    }

    /**
     * Stands in for the video decoder: each frame is drawn on the Surface and handled on the draw
     * thread before the next one comes.
     */
    private void postFrames(Surface surface, int count) {
        for (int i = 0; i < count; i++) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.RED);
            surface.unlockCanvasAndPost(canvas);
            shadowOf(drawLooper).idle();
        }
    }

    private static void assertSavedFrames(int count) throws Exception {
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(count, files.length);
        for (File file : files) {
            BufferedImage image = ImageIO.read(file);
            assertEquals(WIDTH, image.getWidth());
            assertEquals(HEIGHT, image.getHeight());
        }
    }
}
