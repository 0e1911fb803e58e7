/*
 * Builds filter chains with MTFilterControl.getFiltersByParam, from an effect id or a parsed
 * online material plus an MTFilterOperation. It then checks the filter classes in order, the
 * textures each filter draws into, and the captured bitmaps. The operation switches the leading
 * beauty filters between drawing and passing their input on. The online material's dark corner
 * param decides whether a dark corner filter is added and on which side of the effect it goes.
 */
package com.renvozo.realtime.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.realtime.Frames;
import com.renvozo.realtime.filter.GPUImageFilter;
import com.renvozo.realtime.filter.MeituFilterDarkCorner;
import com.renvozo.realtime.filter.MeituFilterFuGu;
import com.renvozo.realtime.filter.MeituFilterGauss9HValue;
import com.renvozo.realtime.filter.MeituFilterGauss9VValue;
import com.renvozo.realtime.filter.MeituFilterMapy;
import com.renvozo.realtime.filter.MeituFilterMeiYan;
import com.renvozo.realtime.filter.MeituFilterMeiYanVideo;
import com.renvozo.realtime.filter.MeituFilterParticle;
import com.renvozo.realtime.filter.MeituFilterScaleBeauty;
import com.renvozo.realtime.param.DarkCornerMaterialParam;
import com.renvozo.realtime.param.EffectParam;
import com.renvozo.realtime.param.EffectParam.RealFilterTargetType;
import com.renvozo.realtime.param.OnlineMaterialsParam;
import com.renvozo.realtime.parse.OnlineEffectParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MTFilterControlTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Maps a chain to its filter classes in getFilters order, so a whole chain can be compared
     * with one list equality.
     */
    private static List<Class<?>> classesOf(GPUImageFilter chain) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (GPUImageFilter filter : chain.getFilters()) {
            classes.add(filter.getClass());
        }
        return classes;
    }

    /**
     * Each chain built here uses the operation (true, false, true) and 0 as the second EffectParam
     * argument.
     */
    private GPUImageFilter chain(int effectId, RealFilterTargetType type) {
        return MTFilterControl.getFiltersByParam(context,
                new EffectParam(effectId, 0, new MTFilterOperation(true, false, true), type));
    }

    @Test
    public void buildsPhotoAndVideoChainsInOrder() {
        // The photo chain has 7 filters: an opening GPUImageFilter, the vertical then horizontal
        // Gauss pass, MeiYan, ScaleBeauty, the FuGu effect and a closing GPUImageFilter.
        assertEquals(Arrays.<Class<?>>asList(GPUImageFilter.class, MeituFilterGauss9VValue.class,
                        MeituFilterGauss9HValue.class, MeituFilterMeiYan.class, MeituFilterScaleBeauty.class,
                        MeituFilterFuGu.class, GPUImageFilter.class),
                classesOf(chain(MTFilterFactory.MT_EFFECT_FuGu_Phone, RealFilterTargetType.MT_TAKE_PHOTO)));
        // For video, MeiYanVideo takes MeiYan's place, and the particle effect adds Mapy and then
        // Particle before the closing filter, 8 in all.
        assertEquals(Arrays.<Class<?>>asList(GPUImageFilter.class, MeituFilterGauss9VValue.class,
                        MeituFilterGauss9HValue.class, MeituFilterMeiYanVideo.class, MeituFilterScaleBeauty.class,
                        MeituFilterMapy.class, MeituFilterParticle.class, GPUImageFilter.class),
                classesOf(chain(MTFilterFactory.MT_PARTICLE_TAOXIN, RealFilterTargetType.MT_TAKE_VIDEO)));
        // A null operation gives no chain at all rather than an empty one.
        assertNull(MTFilterControl.getFiltersByParam(context,
                new EffectParam(105, 0, null, RealFilterTargetType.MT_TAKE_PHOTO)));
    }

    @Test
    public void drawsEachFilterIntoItsOwnTextureAndCapturesAtTheAskedSize() {
        GPUImageFilter chain = chain(MTFilterFactory.MT_EFFECT_FuGu_Phone, RealFilterTargetType.MT_TAKE_PHOTO);
        // One preview and capture pass yields two bitmaps, each 32 by 24.
        ArrayList<Bitmap> shots = Frames.previewAndCapture(chain, Frames.CAMERA_RENDER_TYPE);
        assertEquals(2, shots.size());
        for (Bitmap shot : shots) {
            assertEquals(32, shot.getWidth());
            assertEquals(24, shot.getHeight());
        }

        // Focus blur is off: it hands its input on; every other filter draws a texture of its own.
        Set<Integer> textures = new HashSet<Integer>();
        // Draws by hand as a chain would, feeding each output texture into the next filter.
        int input = Frames.CAMERA_TEXTURE;
        for (GPUImageFilter filter : chain.getFilters()) {
            int output = filter.onDraw(input, Frames.CUBE, Frames.TEXTURE, Frames.TEXTURE, Frames.ROTATE, false);
            if (filter instanceof MeituFilterScaleBeauty) {
                assertEquals(input, output);
            } else {
                assertNotEquals(input, output);
                // add returns false on a repeat, so no two drawing filters share an output
                // texture.
                assertTrue(textures.add(output));
            }
            input = output;
        }

        chain.changeFilterOperation(new MTFilterOperation(false, false, false));
        // With every flag off, filters 1 to 4 (the two Gauss passes, MeiYan and ScaleBeauty) each
        // return the texture they were given.
        for (GPUImageFilter filter : chain.getFilters().subList(1, 5)) {
            assertEquals(input, filter.onDraw(input, Frames.CUBE, Frames.TEXTURE, Frames.TEXTURE,
                    Frames.ROTATE, false));
        }
    }

    @Test
    public void onlineDarkCornerStandsAfterOrBeforeTheEffectOrIsLeftOut() throws Exception {
        // filter.plist is read with no file name and "online/800" as the folder.
        OnlineMaterialsParam material = OnlineEffectParser.parseOnlineFilterConfig(
                getClass().getResourceAsStream("/plist/filter.plist"), null, "online/800");
        DarkCornerMaterialParam dark = material.getmDarkCornerParam();
        EffectParam param = new EffectParam(material, new MTFilterOperation(true, false, true),
                RealFilterTargetType.MT_TAKE_PHOTO);

        // DarkAfter 1: after the effect's filters, before the particles.
        GPUImageFilter chain = MTFilterControl.getFiltersByParam(context, param);
        assertEquals(Arrays.<Class<?>>asList(MeituFilterScaleBeauty.class, MeituFilterMapy.class,
                        MeituFilterDarkCorner.class, MeituFilterParticle.class, GPUImageFilter.class),
                classesOf(chain).subList(4, 9));
        // The chain with the dark corner still yields two captured bitmaps.
        assertEquals(2, Frames.previewAndCapture(chain, Frames.CAMERA_RENDER_TYPE).size());

        // The change shows on the next build without a new EffectParam, so getFiltersByParam reads
        // the dark param when it builds; DarkAfter 0 puts the dark corner before Mapy.
        dark.setDarkAfter(0);
        assertEquals(Arrays.<Class<?>>asList(MeituFilterScaleBeauty.class, MeituFilterDarkCorner.class,
                        MeituFilterMapy.class),
                classesOf(MTFilterControl.getFiltersByParam(context, param)).subList(4, 7));

        dark.setDarkBlendState(1);
        // Blend state 1 leaves the dark corner filter out, and the chain comes to 8 filters.
        assertEquals(8, MTFilterControl.getFiltersByParam(context, param).getFilters().size());
    }
}
