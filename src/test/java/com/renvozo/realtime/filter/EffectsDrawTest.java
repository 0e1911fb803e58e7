/*
 * Runs filters and whole effect chains under Robolectric through Frames.previewAndCapture and
 * checks that each one draws a frame and returns a 32x24 capture. drawAndCapture is the shared
 * check: it clears ShadowLog, names the filter in any runtime failure, and treats a log entry
 * under OpenGlUtils or BitmapTools as a missing image. The tests cover every static int on
 * MTFilterFactory plus one extra id, the fallback for an unknown id, filters built by hand from
 * asset paths and a copied table file, and a sharpen level past the last.
 */
package com.renvozo.realtime.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.realtime.Frames;
import com.renvozo.realtime.param.EffectParam;
import com.renvozo.realtime.param.FilterParamater;
import com.renvozo.realtime.selfiefilter.MTEffectBlendStyle_B_B_M;
import com.renvozo.realtime.selfiefilter.MTEffectBlendStyle_B_M;
import com.renvozo.realtime.selfiefilter.MTEffectBlendStyle_M;
import com.renvozo.realtime.selfiefilter.MTEffectBlendStyle_M_B;
import com.renvozo.realtime.selfiefilter.MTEffectBlendStyle_M_B_B;
import com.renvozo.realtime.selfiefilter.MTEffectBlendStyle_M_R;
import com.renvozo.realtime.util.MTFilterControl;
import com.renvozo.realtime.util.MTFilterFactory;
import com.renvozo.realtime.util.MTFilterOperation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EffectsDrawTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Draws one frame and a capture; fails when an image the filter loads was missing.
     */
    private void drawAndCapture(String name, GPUImageFilter filter) {
        // Clearing first keeps logs left by an earlier filter from failing this one.
        ShadowLog.clear();
        try {
            ArrayList<Bitmap> shots = Frames.previewAndCapture(filter, Frames.CAMERA_RENDER_TYPE);
            // 32x24 is the capture size, not the 64x48 preview size, so this also shows the size
            // was switched for the capture.
            assertEquals(name, 32, shots.get(0).getWidth());
            assertEquals(name, 24, shots.get(0).getHeight());
        } catch (RuntimeException e) {
            throw new AssertionError(name + " failed to draw", e);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // OpenGlUtils warns on a null image and BitmapTools logs an unreadable asset, so an
            // entry from either tag fails the test even when drawing succeeded.
            if (item.tag.equals("OpenGlUtils") || item.tag.equals("BitmapTools")) {
                fail(name + ": " + item.msg);
            }
        }
    }

    @Test
    public void everyEffectIdDrawsAndCaptures() throws Exception {
        // A TreeSet drops duplicate constants and runs the ids in ascending order, so failures are
        // reported in a stable order; 477 is added by hand.
        TreeSet<Integer> ids = new TreeSet<Integer>();
        ids.add(477);
        for (Field field : MTFilterFactory.class.getFields()) {
            // Every public static int counts, so a new constant on MTFilterFactory is tested
            // without any change here.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                ids.add(field.getInt(null));
            }
        }
        for (int id : ids) {
            // Each id is built with all three MTFilterOperation switches on and the photo target.
            EffectParam param = new EffectParam(id, 0, new MTFilterOperation(true, true, true),
                    EffectParam.RealFilterTargetType.MT_TAKE_PHOTO);
            drawAndCapture("effect " + id, MTFilterControl.getFiltersByParam(context, param));
        }
    }

    @Test
    public void unknownEffectIdGivesOnePassThrough() {
        List<GPUImageFilter> filters = MTFilterFactory.getFilters(context, new EffectParam(9999, 0,
                new MTFilterOperation(true, false, false), EffectParam.RealFilterTargetType.MT_TAKE_PHOTO));
        // Exactly one filter, of the base class itself; assertSame on the class rejects any
        // subclass, which instanceof would accept.
        assertEquals(1, filters.size());
        assertSame(GPUImageFilter.class, filters.get(0).getClass());
    }

    @Test
    public void filtersACallerBuildsDrawAndCapture() throws Exception {
        // mask keeps the "assets/" prefix and mask1 does not, so both path forms reach the
        // filters.
        String mask = "assets/style/PSOverlay60.png";
        String mask1 = "style/sucai1.jpg";
        int[] scaleTypes = {0, 2};
        // The table is copied to a temporary file so that MeituFilterABC gets a plain file path
        // with false, unlike MeituFilterZiRan's asset path with true.
        File table = folder.newFile("table.mtdata");
        try (InputStream in = context.getAssets().open("style/ZiRan.mtdata")) {
            Files.write(table.toPath(), in.readAllBytes());
        }

        drawAndCapture("M", new MTEffectBlendStyle_M(context, mask, 0.8f));
        drawAndCapture("M_R", new MTEffectBlendStyle_M_R(context, mask, 0.8f));
        drawAndCapture("M_B", new MTEffectBlendStyle_M_B(context, mask, mask1, mask, scaleTypes, 0.8f));
        drawAndCapture("B_M", new MTEffectBlendStyle_B_M(context, mask, mask1, mask, scaleTypes, 0.8f));
        drawAndCapture("M_B_B", new MTEffectBlendStyle_M_B_B(context, mask, mask1, mask, mask1, mask,
                scaleTypes, 0.8f));
        drawAndCapture("B_B_M", new MTEffectBlendStyle_B_B_M(context, mask, mask1, mask, mask1, mask,
                scaleTypes, 0.8f));
        drawAndCapture("ABC", new MeituFilterABC(context, table.getPath(), false));
        drawAndCapture("Dackcorner2", new MeituFilterDackcorner2(context, "assets/style/A13.jpg",
                "style/PSMultiple.png", "style/BeautyDarkCorner.png", 0.7f));
        drawAndCapture("JiaoPian106", new MeituFilterJiaoPian106(context));
        drawAndCapture("YiZhou", new MeituFilterYiZhou(context));
        drawAndCapture("GaussianBlur", new MeituFilterGaussianBlur());
        drawAndCapture("RuiHua", new MeituFilterRuiHua(context));
        drawAndCapture("LaBi", new MeituFilterLaBi());
    }

    @Test
    public void sharpenTakesTheStrengthOfTheAskedLevel() throws Exception {
        MeituFilterRuiHua sharpen = new MeituFilterRuiHua(context);
        FilterParamater params = new FilterParamater();
        params.int_value = 9; // past the last level, so the last: strength 3
        sharpen.setVideoParamater(params);
        drawAndCapture("RuiHua", sharpen);
        // mfSize is private, so reflection reads the strength the filter holds after drawing.
        Field size = MeituFilterRuiHua.class.getDeclaredField("mfSize");
        size.setAccessible(true);
        assertEquals(3f, size.getFloat(sharpen), 0f);
    }
}
