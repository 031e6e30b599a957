/*
 * Renders either the camera's external OES texture or an intermediate RGBA framebuffer texture as
 * a full-screen quad with OpenGL ES 2. init compiles two programs that share one vertex shader and
 * one fragment body and differ only in sampler type, then creates the camera texture. drawFrame
 * picks the source: the framebuffer texture from setOutputSize when framebufferId is set,
 * otherwise the camera texture through drawTexture. Both paths end in draw, which builds the
 * rotation and flip matrix and applies the filter chosen by setFilter.
 */
package renlario.client.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The OpenGL ES 2 renderer: a textured quad with the camera's texture transform, a rotation and
 * flips, and a color filter (the camera color effects: mono, negative, sepia ...).
 */
public class GpuFrameRenderer extends FrameRenderer {

    /**
     * Positions go through the rotation and flip matrix; texture coordinates go through the
     * texture transform, and only xy is kept.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMvpMatrix * aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * Shared by both fragment shaders; sTexture is declared by each prefix, and the result is
     * clamped to 0..1 after the color matrix and offset are applied.
     */
    private static final String FRAGMENT_BODY =
            "varying vec2 vTexCoord;\n" +
            "uniform mat4 uColorMatrix;\n" +
            "uniform vec4 uColorOffset;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTexCoord);\n" +
            "    gl_FragColor = clamp(uColorMatrix * color + uColorOffset, 0.0, 1.0);\n" +
            "}\n";

    /**
     * The #extension line must come before any other statement, so it leads this prefix;
     * samplerExternalOES samples the camera's SurfaceTexture.
     */
    private static final String FRAGMENT_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" + FRAGMENT_BODY;

    private static final String FRAGMENT_2D =
            "precision mediump float;\n" +
            "uniform sampler2D sTexture;\n" + FRAGMENT_BODY;

    /**
     * Four interleaved vertices of x, y, u, v, drawn as a triangle strip; the stride of 16 bytes
     * is four floats of 4 bytes each.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    /**
     * Written only in the static block; it serves as the no-filter color matrix and as the
     * framebuffer's texture transform.
     */
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private final int glVersion;
    private final FloatBuffer quad;
    private int externalProgram = 0;
    private int program2d = 0;
    private int textureId = 0;
    private int framebufferTexture = 0;
    private String name = "none";
    private float[] colorMatrix = IDENTITY;
    private float[] colorOffset = {0f, 0f, 0f, 0f};
    private final float[] textureMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    public GpuFrameRenderer(int glVersion) {
        this.glVersion = glVersion;
        // glVertexAttribPointer reads client memory only from a direct buffer in native byte
        // order; position(0) rewinds the buffer after the put.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    @Override
    public void init() {
        // Both programs are built before the texture, so a compile or link failure throws and
        // leaves the later fields unset.
        externalProgram = createProgram(VERTEX_SHADER, FRAGMENT_EXTERNAL);
        program2d = createProgram(VERTEX_SHADER, FRAGMENT_2D);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // Binding to GL_TEXTURE_EXTERNAL_OES makes this the external texture a SurfaceTexture can
        // fill; external textures allow only clamp-to-edge wrapping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("init");
        // GL_RENDERER may be null, in which case the name falls back to "GLES" plus the version,
        // for example GLES2.
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        name = renderer != null ? renderer : "GLES" + glVersion;
    }

    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    public String getName() {
        return name;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    @Override
    public void setOutputSize(int width, int height) {
        // Releasing first means a repeated call replaces the old framebuffer instead of adding a
        // second one.
        releaseFramebuffer();
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        framebufferTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, framebufferTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, framebufferTexture, 0);
        // Unbinds the framebuffer so later drawing goes to the default surface until a caller
        // binds framebufferId.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The error check runs before the fields are set, so after a GL error framebufferId stays
        // 0 and drawFrame keeps sampling the camera texture directly.
        checkGlError("setOutputSize");
        framebufferId = ids[0];
        framebufferWidth = width;
        framebufferHeight = height;
    }

    private void releaseFramebuffer() {
        // Deletes only when a framebuffer exists but always clears the fields, so calling it twice
        // is harmless.
        if (framebufferId > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{framebufferTexture}, 0);
        }
        framebufferId = 0;
        framebufferTexture = 0;
        framebufferWidth = 0;
        framebufferHeight = 0;
    }

    private void draw(int program, int textureTarget, int texture, float[] texMatrix, boolean flipVertical,
                      int rotation, boolean flipHorizontal, boolean applyFilter) {
        // The matrix is built as rotation times scale, so each vertex is flipped first and then
        // rotated about the z axis.
        Matrix.setIdentityM(mvpMatrix, 0);
        // Zero and negative values, such as -1, skip the rotation.
        if (rotation > 0) {
            Matrix.rotateM(mvpMatrix, 0, rotation, 0f, 0f, 1f);
        }
        // A flip is a scale of -1 on that axis; for example, flipHorizontal maps x=1 to x=-1.
        Matrix.scaleM(mvpMatrix, 0, flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f, 1f);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvpMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uColorMatrix"), 1, false,
                applyFilter ? colorMatrix : IDENTITY, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColorOffset"), 1,
                applyFilter ? colorOffset : new float[4], 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // The quad buffer's position is shared state: it is set to 0 for x, y and to 2 for u, v,
        // the second float offset within each 16-byte vertex.
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        checkGlError("draw");
    }

    @Override
    public void drawTexture(SurfaceTexture surfaceTexture, boolean flipVertical, int rotation,
                            boolean flipHorizontal, boolean applyFilter) {
        // Fetches the transform that maps quad coordinates onto the image the SurfaceTexture most
        // recently latched.
        surfaceTexture.getTransformMatrix(textureMatrix);
        draw(externalProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, textureMatrix, flipVertical, rotation,
                flipHorizontal, applyFilter);
    }

    @Override
    public void drawFrame(SurfaceTexture surfaceTexture, int width, int height, boolean flipVertical, int rotation,
                          boolean flipHorizontal, boolean freezeFrame) {
        GLES20.glViewport(0, 0, width, height);
        // With a framebuffer, the source is its 2D texture with the identity transform; otherwise
        // the camera texture is drawn directly. In both cases freezeFrame turns the filter off.
        if (framebufferId > 0) {
            // Rotation is normalized to 0..359, so -90 becomes (-90 + 360) % 360 = 270 and 450
            // becomes 90.
            draw(program2d, GLES20.GL_TEXTURE_2D, framebufferTexture, IDENTITY, flipVertical,
                    ((rotation % 360) + 360) % 360, flipHorizontal, !freezeFrame);
        } else {
            drawTexture(surfaceTexture, flipVertical, ((rotation % 360) + 360) % 360, flipHorizontal, !freezeFrame);
        }
    }

    /**
     * Selects the color filter by the name of a camera color effect; unknown names draw the
     * frames as they are.
     */
    public void setFilter(String filter) {
        // Matching ignores case, and null becomes an empty name that falls through to the identity
        // branch.
        String effect = filter == null ? "" : filter.toLowerCase();
        // The offset is reset on every call so the negative effect's offset does not carry over
        // into another filter.
        colorOffset = new float[]{0f, 0f, 0f, 0f};
        if (effect.equals("mono")) {
            // Each output channel becomes 0.299r + 0.587g + 0.114b, so pure red (1, 0, 0) becomes
            // grey (0.299, 0.299, 0.299).
            colorMatrix = columns(0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f, 0.299f, 0.587f, 0.114f);
        } else if (effect.equals("negative")) {
            // With the offset below, each channel becomes 1 - c, so red 0.2 becomes 0.8; alpha
            // keeps its value because its offset is 0.
            colorMatrix = columns(-1f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, -1f);
            colorOffset = new float[]{1f, 1f, 1f, 0f};
        } else if (effect.equals("sepia")) {
            // White (1, 1, 1) gives r = 1.351 and g = 1.203, both clamped to 1 by the shader, and
            // b = 0.937.
            colorMatrix = columns(0.393f, 0.769f, 0.189f, 0.349f, 0.686f, 0.168f, 0.272f, 0.534f, 0.131f);
        } else {
            colorMatrix = IDENTITY;
        }
    }

    /** A color matrix from row-major rgb rows, for GL's column-major uniform. */
    private static float[] columns(float rr, float rg, float rb, float gr, float gg, float gb, float br, float bg, float bb) {
        // The last row and column are those of the identity, so alpha passes through unchanged.
        return new float[]{rr, gr, br, 0f, rg, gg, bg, 0f, rb, gb, bb, 0f, 0f, 0f, 0f, 1f};
    }

    /** Back to no filter. */
    public void reset() {
        setFilter(null);
    }

    @Override
    public boolean isSlowGpu() {
        return glVersion < 3;
    }

    @Override
    public void checkGlError(String operation) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(operation + ": glError 0x" + Integer.toHexString(error));
        }
    }

    @Override
    public void release() {
        // Each handle is zeroed after deletion, so a second release deletes nothing.
        releaseFramebuffer();
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (externalProgram != 0) {
            GLES20.glDeleteProgram(externalProgram);
            externalProgram = 0;
        }
        if (program2d != 0) {
            GLES20.glDeleteProgram(program2d);
            program2d = 0;
        }
    }
}
