/*
 * Static GLES 2.0 helpers: compile a shader and signal failure with 0, turn a negative location
 * into an exception, and test for the il token.
 */
package renlario.client.camera;

import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import app.log.StringHelper;

public class ShaderUtils {

    /**
     * True only for exactly il, compared case-sensitively; null or empty gives false.
     */
    public static boolean isIlToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        switch (token) {
            case "il":
                return true;
            default:
                return false;
        }
    }

    /**
     * Needs a current GL context. On compile failure the info log is logged and 0, never a valid
     * shader name, is returned.
     */
    public static int loadShader(String code, int type) {
        int[] compileStatus = new int[1];
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            Log.d("Load Shader Failed", StringHelper.startBuilder("Compilation\n").append(GLES20.glGetShaderInfoLog(shader)).toString());
            return 0;
        }
        return shader;
    }

    /**
     * GL reports -1 for names not active in the program.
     */
    public static void checkLocation(int location, String label) {
        if (location < 0) {
            throw new RuntimeException(StringHelper.concatStringsThree("Unable to locate '", label, "' in program"));
        }
    }
}
