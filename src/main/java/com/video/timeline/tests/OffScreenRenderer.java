/*
 * Takes frames that a producer draws into a Surface, renders each one into an offscreen EGL
 * surface, then reads its pixels back and saves them. The constructor starts a dedicated handler
 * thread and queues message 3, which builds the EGL context, external texture, shader program,
 * framebuffer helper and the SurfaceTexture-backed Surface handed to the listener. configure
 * queues message 1 to size the framebuffer, and each onFrameAvailable reports the next index and
 * queues message 0 to draw and read back. Because one looper runs these messages in order, setup
 * always precedes configuration and drawing. itemCount, shared under countAvailableLock, bounds
 * how many frames are processed.
 */
package com.video.timeline.tests;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.draw.GlRect;
import com.otaliastudios.opengl.surface.EglOffscreenSurface;
import com.otaliastudios.opengl.texture.GlTexture;
import com.video.timeline.render.FBOHandler;
import com.video.timeline.render.TextureProgram;
import com.video.timeline.tools.GlUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OffScreenRenderer implements SurfaceTexture.OnFrameAvailableListener, Handler.Callback {

    /**
     * Size of the offscreen surface, framebuffer and read-back buffer; set to -1 once the EGL
     * surface is released.
     */
    private int mWidth, mHeight;
    private final Handler drawHandler;
    private final SurfaceEventListener eventListener;
    private final GlRect drawable = new GlRect();
    private FBOHandler fboHandler;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private EglOffscreenSurface offscreenSurface;
    private com.otaliastudios.opengl.core.EglCore eglCore;
    /**
     * Monitor for itemCount: setItemCount notifies on it and waitForCount waits on it.
     */
    private final Object countAvailableLock = new Object();
    private int itemCount;
    /**
     * Milliseconds waitForCount allows for a nonzero itemCount before throwing.
     */
    private static final long TIMEOUT = 4000L;
    /**
     * Index of the next frame to report, which also counts the frames reported so far; message 0
     * reads pendingIndex - 1 as the frame just reported.
     */
    private int pendingIndex;

    OffScreenRenderer(int width, int height, SurfaceEventListener eventListener) {
        this.mWidth = width;
        this.mHeight = height;
        this.eventListener = eventListener;
        HandlerThread handlerThread = new HandlerThread("offscreen_surface_drawer");
        handlerThread.start();
        this.drawHandler = new Handler(handlerThread.getLooper(), this);
        this.drawHandler.obtainMessage(3).sendToTarget();
    }

    private void makeCurrent() {
        offscreenSurface.makeCurrent();
    }

    /**
     * Wakes any frame callback blocked in waitForCount; a count of zero leaves it waiting.
     */
    void setItemCount(int itemCount) {
        synchronized (countAvailableLock) {
            this.itemCount = itemCount;
            countAvailableLock.notifyAll();
        }
    }

    public void release() {
        // EGL objects go first, then the texture and Surface; quitSafely lets messages already due
        // finish before the looper stops.
        releaseEglSurface();
        surfaceTexture.release();
        surface.release();
        drawHandler.getLooper().quitSafely();
    }

    private void releaseEglSurface() {
        offscreenSurface.release();
        eglCore.release();
        mHeight = -1;
        mWidth = -1;
    }

    /**
     * Returns at once when itemCount is already nonzero. Otherwise it waits in a loop that
     * recomputes the remaining time, so wakeups never stretch past the 4000 ms limit, and throws
     * if the count is still zero. An interrupt is only printed, leaving the count possibly zero.
     */
    private void waitForCount() {
        if (itemCount == 0) {
            synchronized (countAvailableLock) {
                try {
                    long deadline = System.currentTimeMillis() + TIMEOUT;
                    long remaining;
                    while (itemCount == 0 && (remaining = deadline - System.currentTimeMillis()) > 0) {
                        countAvailableLock.wait(remaining);
                    }
                    if (itemCount == 0) {
                        throw new RuntimeException("Frame count not set or is zero");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        waitForCount();
        // Post-increment passes the current index: with itemCount 3, frames get 0, 1 and 2, and
        // the fourth frame detaches this listener. A zero count left after an interrupt detaches
        // it on the first frame.
        if (pendingIndex < itemCount) {
            eventListener.nextFrame(pendingIndex++, itemCount);
            // Drawing runs on the handler thread that owns the GL context.
            drawHandler.obtainMessage(0).sendToTarget();
        } else {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
    }

    void configure() {
        // Queued behind the constructor's setup message, so fboHandler exists when this runs.
        drawHandler.obtainMessage(1).sendToTarget();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 0:
                // Latches the newest frame into the external texture; the transform matrix read
                // next belongs to that frame.
                surfaceTexture.updateTexImage();
                makeCurrent();

                float[] tx = new float[16];
                surfaceTexture.getTransformMatrix(tx);
                // Identity MVP, so only the texture transform maps the frame onto the rectangle;
                // cloned so the shared constant is not passed on directly.
                fboHandler.draw(drawable, Egloo.IDENTITY_MATRIX.clone(), tx);

                // Pixels are read before unbind, so they come from what fboHandler just drew.
                readPixelData(pendingIndex - 1);

                fboHandler.unbind();
                break;
            case 1:
                makeCurrent();
                fboHandler.configure(mWidth, mHeight);
                break;
            case 3:
                // The context must be current before the texture and program are created, and the
                // SurfaceTexture needs the texture's id.
                eglCore = new com.otaliastudios.opengl.core.EglCore();
                offscreenSurface = new EglOffscreenSurface(eglCore, mWidth, mHeight);
                makeCurrent();
                GlTexture glTexture = new GlTexture();
                // The vertex shader applies the MVP and texture matrices; the fragment shader
                // samples the external OES texture that SurfaceTexture fills.
                TextureProgram textureProgram = new TextureProgram("uniform mat4 uMVPMatrix;\nuniform mat4 uTexMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n    gl_Position = uMVPMatrix * aPosition;\n    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n}\n",
                        "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
                textureProgram.setTexture(glTexture);

                fboHandler = new FBOHandler(textureProgram);
                surfaceTexture = new SurfaceTexture(glTexture.getId());
                // Frames drawn into surface now trigger onFrameAvailable.
                surfaceTexture.setOnFrameAvailableListener(this);
                surface = new Surface(surfaceTexture);

                if (eventListener != null) {
                    eventListener.onSurfaceAvailable(surface);
                }
                break;
        }
        return true;
    }

    private void readPixelData(int index) {
        // Blocks until drawing completes so the read-back sees the finished frame.
        GLES20.glFinish();
        // Read texture data
        ByteBuffer pixelBuf = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        // The buffer holds four bytes per RGBA pixel, so a 320x180 surface needs 230400 bytes.
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);
        long startWhen = System.currentTimeMillis();

        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
        GlUtil.checkGlError("glReadPixels");
        // Puts the position back at zero so the saver starts from the first pixel.
        pixelBuf.rewind();
        try {
            GlUtils.savePixelBuffer(pixelBuf, mWidth, mHeight);
        } catch (IOException e) {
            Log.d("pbo_test", "Save Ex: " + e.getMessage());
        }
        // Covers both the read-back and the save.
        long time = System.currentTimeMillis() - startWhen;
        Log.d("pbo_test", "Dur: " + time);
    }
}
