/*
 * Checks two things: MTGLProgram.createProgram compiles GPUImageFilter's pass-through shader
 * sources into a nonzero program, and loadProgram returns 0 for shader files it cannot get,
 * logging the vertex path under the tag "MTGLProgram".
 */
package com.renvozo.realtime.program;

import com.renvozo.realtime.filter.GPUImageFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MTGLProgramTest {

    @Test
    public void buildsFromSourceAndGivesZeroNamingAShaderFileItCannotGet() {
        assertNotEquals(0, MTGLProgram.createProgram(GPUImageFilter.NO_FILTER_VERTEX_SHADER,
                GPUImageFilter.NO_FILTER_FRAGMENT_SHADER, 0));

        String vertex = "assets/real_filter/shader/Shader_Vertex.mtsl2";
        // 0 marks failure instead of an exception, so callers must test the handle.
        assertEquals(0, MTGLProgram.loadProgram(vertex, "assets/real_filter/shader/Shader_Mapy.mtsl2", 1, true));
        assertTrue(ShadowLog.getLogsForTag("MTGLProgram").get(0).msg.contains(vertex));
    }
}
