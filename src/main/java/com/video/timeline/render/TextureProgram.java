package com.video.timeline.render;

import com.otaliastudios.opengl.program.GlTextureProgram;

/**
 * Texture program built from the given shaders, which use Egloo's default attribute and uniform
 * names.
 */
public class TextureProgram extends GlTextureProgram {

    public TextureProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }
}
