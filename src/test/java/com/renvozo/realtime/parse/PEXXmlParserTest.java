/*
 * Checks PEXXmlParser, which reads a particle emitter XML config into a PEXEntity, and
 * MeituFilterParticle, which hands that entity's flattened float values and texture name to
 * DreamFilterJNI. The snow config from the assets is read both directly and through the filter,
 * and the two must give the same buffer and name.
 */
package com.renvozo.realtime.parse;

import android.content.Context;

import com.renvozo.core.DreamFilterJNI;
import com.renvozo.realtime.Frames;
import com.renvozo.realtime.filter.MeituFilterParticle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PEXXmlParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parsesAParticleConfigIntoTheEngineValues() throws Exception {
        PEXXmlParser.PEXEntity snow = new PEXXmlParser().parse(
                context.getAssets().open("ParticleEmitter.bundle/3.mtpe"));
        assertEquals(270f, snow.angle, 0f);
        assertEquals(60, snow.maxParticles);
        assertEquals(1, snow.imageCount);

        // GetFloatAttriCount sizes the buffer that GetFloatBufAndFileName fills, and the call
        // returns the texture file name; the values at 18 and 42 equal maxParticles and angle
        // above.
        float[] values = new float[snow.GetFloatAttriCount()];
        assertEquals("piaoxue.png", snow.GetFloatBufAndFileName(values));
        assertEquals(770f, values[6], 0f);
        assertEquals(60f, values[18], 0f);
        assertEquals(270f, values[42], 0f);
        assertEquals(160f, values[46], 0f);
        assertEquals(500f, values[47], 0f);
        // A 56-float buffer gives an empty name instead; the filter check below uses 57.
        assertEquals("", snow.GetFloatBufAndFileName(new float[56]));
    }

    @Test
    public void textureFallsBackOnItsDefaultsAndOtherTagsNeedEveryValue() throws Exception {
        // The texture count "x" is not a number, so imageCount falls back to 1, and the absent
        // xblock stays 0, while speed takes its one value.
        String xml = "<particleEmitterConfig><texture name=\"a.png\" count=\"x\"/>"
                + "<speed value=\"12\"/></particleEmitterConfig>";
        PEXXmlParser.PEXEntity entity = new PEXXmlParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals(1, entity.imageCount);
        assertEquals(0, entity.xblock);
        assertEquals(12f, entity.speed, 0f);

        // Gravity with x but no y makes parse throw NullPointerException, so tags other than
        // texture need every attribute.
        String missing = "<particleEmitterConfig><gravity x=\"1\"/></particleEmitterConfig>";
        try {
            new PEXXmlParser().parse(new ByteArrayInputStream(missing.getBytes("UTF-8")));
            throw new AssertionError("gravity without y parsed");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void particleFilterHandsItsConfigToTheEngineAndDrawsItsParticles() throws Exception {
        MeituFilterParticle particle = new MeituFilterParticle(context, "ParticleEmitter.bundle/3.mtpe");
        particle.init(1);
        particle.onOutputSizeChanged(320, 960);
        // One init, a 320 by 960 output size and one draw are enough to hand the config to the
        // engine and draw once.
        particle.onDraw(Frames.CAMERA_TEXTURE, Frames.CUBE, Frames.TEXTURE, Frames.TEXTURE, Frames.ROTATE, false);

        DreamFilterJNI engine = particle.getDreamFilterJNI();
        float[] expected = new float[57];
        PEXXmlParser.PEXEntity snow = new PEXXmlParser().parse(
                context.getAssets().open("ParticleEmitter.bundle/3.mtpe"));
        assertEquals(snow.GetFloatBufAndFileName(expected), engine.textureName);
        assertArrayEquals(expected, engine.particleParams, 0f);
        assertEquals(2f, engine.density, 0f);
        assertEquals(1, engine.drawCount);
    }
}
