package com.video.timeline.render;

import android.opengl.GLES20;

import com.otaliastudios.opengl.draw.GlDrawable;
import com.otaliastudios.opengl.texture.GlFramebuffer;
import com.otaliastudios.opengl.texture.GlTexture;

/**
 * Draws with the texture program into an offscreen framebuffer, so the frame can be read back
 * before unbind.
 */
public class FBOHandler {

    private final TextureProgram textureProgram;
    private GlFramebuffer framebuffer;

    public FBOHandler(TextureProgram textureProgram) {
        this.textureProgram = textureProgram;
    }

    /**
     * Creates the framebuffer with an RGBA colour texture of this size and sets the viewport to it.
     */
    public void configure(int width, int height) {
        framebuffer = new GlFramebuffer();
        framebuffer.attach(new GlTexture(GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE_2D, width, height));
        GLES20.glViewport(0, 0, width, height);
    }

    public void draw(GlDrawable drawable, float[] mvpMatrix, float[] textureMatrix) {
        framebuffer.bind();
        textureProgram.setTextureTransform(textureMatrix);
        textureProgram.draw(drawable, mvpMatrix);
    }

    public void unbind() {
        framebuffer.unbind();
    }
}
