/*
 * Renders each frame that a producer draws into a Surface into an offscreen surface, which it
 * creates and tracks itself through an EglCore, then reads the pixels back and saves them. A
 * handler thread runs message 3 (context, offscreen surface, texture, program, framebuffer helper
 * and the Surface given to the listener), message 1 (sizing the framebuffer) and message 0
 * (drawing the latched frame and reading it back). The constructor queues setup first, so later
 * messages always find it done. itemCount starts at 10 and onFrameAvailable never waits for it to
 * change. mEGLSurface holds the single offscreen surface from creation until release.
 */
package com.video.timeline.tests;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.draw.GlRect;
import com.otaliastudios.opengl.texture.GlTexture;
import com.video.timeline.render.FBOHandler;
import com.video.timeline.render.TextureProgram;
import com.video.timeline.tools.GlUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OffscreenSurface implements SurfaceTexture.OnFrameAvailableListener, Handler.Callback {

    /**
     * EGL_NO_SURFACE means none exists; createOffscreenSurface relies on this to refuse a second
     * one.
     */
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private int mWidth, mHeight;
    private final GlRect drawable;
    private final Handler drawHandler;
    private final Handler mainHandler;
    private final SurfaceEventListener eventListener;
    private FBOHandler fboHandler;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private EglCore eglCore;
    /**
     * Number of frames processed when setItemCount is never called.
     */
    private int itemCount = 10;
    /**
     * Incremented before each report, so it equals the 1-based position of the latest frame.
     */
    private int pendingIndex;

    public OffscreenSurface(int width, int height, SurfaceEventListener eventListener) {
        this.mWidth = width;
        this.mHeight = height;
        this.mainHandler = new Handler();
        HandlerThread handlerThread = new HandlerThread("offscreen_surface_drawer");
        handlerThread.start();
        this.drawHandler = new Handler(handlerThread.getLooper(), this);
        this.eventListener = eventListener;
        this.drawHandler.obtainMessage(3).sendToTarget();
        drawable = new GlRect();
    }

    /**
     * Throws if called again before releaseEglSurface resets mEGLSurface.
     */
    private void createOffscreenSurface(int width, int height) {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }

        mEGLSurface = eglCore.createOffscreenSurface(width, height);
    }

    /**
     * Skips the EGL call when this surface is already current.
     */
    private void makeCurrent() {
        if (!eglCore.isCurrent(mEGLSurface)) {
            eglCore.makeCurrent(mEGLSurface);
        }
    }

    /**
     * Returns EGL_NO_SURFACE before setup and after release.
     */
    public EGLSurface getEGLSurface() {
        return mEGLSurface;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void release() {
        releaseEglSurface();
        // The surface is released before the core that created it.
        eglCore.release();
        surfaceTexture.release();
        surface.release();
        drawHandler.getLooper().quitSafely();
    }

    private void releaseEglSurface() {
        eglCore.releaseSurface(mEGLSurface);
        // Resetting lets createOffscreenSurface succeed again.
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        mHeight = -1;
        mWidth = -1;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Pre-increment: with itemCount 10, frames report positions 1 to 10 and the eleventh
        // detaches the listener.
        if (pendingIndex < itemCount) {
            pendingIndex++;
            drawHandler.obtainMessage(0).sendToTarget();
            eventListener.nextFrame(pendingIndex, itemCount);
        } else {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
    }

    public void configure() {
        drawHandler.obtainMessage(1).sendToTarget();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 0:
                surfaceTexture.updateTexImage();
                makeCurrent();

                float[] tx = new float[16];
                surfaceTexture.getTransformMatrix(tx);
                fboHandler.draw(drawable, Egloo.IDENTITY_MATRIX.clone(), tx);

                // The position minus one gives a 0-based index.
                readPixelData(pendingIndex - 1);

                fboHandler.unbind();
                break;
            case 1:
                makeCurrent();
                fboHandler.configure(mWidth, mHeight);
                break;
            case 3:
                // Context and surface must exist and be current before any GL object is created.
                eglCore = new EglCore(null, 0);
                createOffscreenSurface(mWidth, mHeight);
                makeCurrent();
                GlTexture glTexture = new GlTexture();
                TextureProgram textureProgram = new TextureProgram("uniform mat4 uMVPMatrix;\nuniform mat4 uTexMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n    gl_Position = uMVPMatrix * aPosition;\n    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n}\n",
                        "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n    gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
                textureProgram.setTexture(glTexture);

                fboHandler = new FBOHandler(textureProgram);
                // Wraps the external texture, so frames drawn into surface land in it.
                surfaceTexture = new SurfaceTexture(glTexture.getId());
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
        // Checks the field rather than index: with itemCount 10, the draw for the tenth frame
        // finds pendingIndex at 10 and skips the read.
        if (pendingIndex >= itemCount) return;
        // Blocks until drawing completes so the read-back sees the finished frame.
        GLES20.glFinish();
        // Read texture data
        ByteBuffer pixelBuf = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        // Four bytes per RGBA pixel, allocated per frame.
        pixelBuf.order(ByteOrder.LITTLE_ENDIAN);
        long startWhen = System.currentTimeMillis();

        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
        GlUtil.checkGlError("glReadPixels");
        // Puts the position back at zero so the saver starts from the first pixel.
        pixelBuf.rewind();
        try {
            GlUtils.savePixelBuffer(pixelBuf, mWidth, mHeight);
        } catch (IOException e) {
            // A failed save is only logged, not rethrown.
            Log.d("pbo_test", "Save Ex: " + e.getMessage());
        }
        // Covers both the read-back and the save.
        long time = System.currentTimeMillis() - startWhen;
        Log.d("pbo_test", "Dur: " + time);
    }
}
