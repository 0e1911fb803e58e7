/*
 * Runs OnlineEffectParser under Robolectric. Parser turns a plist of effect categories into
 * OnlineEffectParam objects, each holding its materials, their shader dicts and a dark corner
 * param. parseOnlineFilterConfig reads one material from a root dict, and
 * parseOnlineFilterConfigArray reads one per dict of a root array. The folder argument goes in
 * front of file paths, but the dark corner paths checked here stay under "style/". Empty dicts are
 * skipped, and unreadable input gives null.
 */
package com.renvozo.realtime.parse;

import com.renvozo.realtime.param.DarkCornerMaterialParam;
import com.renvozo.realtime.param.OnlineDictParam;
import com.renvozo.realtime.param.OnlineEffectParam;
import com.renvozo.realtime.param.OnlineMaterialsParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OnlineEffectParserTest {

    @Test
    public void parsesCategoriesWithTheirMaterials() throws Exception {
        // effects.plist holds one category; its name is a map keyed by language code, and the
        // thumb and icon paths get the "online/" prefix.
        ArrayList<OnlineEffectParam> effects = OnlineEffectParser.Parser(
                getClass().getResourceAsStream("/plist/effects.plist"), "effects.plist", "online");
        assertEquals(1, effects.size());
        OnlineEffectParam effect = effects.get(0);
        assertEquals(2, effect.getCategoryid());
        assertEquals("online/thumb.png", effect.getThumbImage());
        assertEquals("#FF8800", effect.getColor());
        assertEquals("Film", effect.getName().get("en"));
        assertEquals(2, effect.getMaterials().size());

        OnlineMaterialsParam film = effect.getMaterials().get(0);
        assertEquals(105, film.getFilterid());
        assertEquals(3, film.getVersion());
        assertEquals("online/icon.png", film.getIcon());
        // Each material carries a list of dicts. The first holds the vertex and fragment shader
        // paths, the blend values and two lists: scale types kept as strings, and mask paths each
        // prefixed with the folder.
        OnlineDictParam dict = film.getOnlineDict().get(0);
        assertEquals("online/v.mtsl2", dict.getVSPath());
        assertEquals("online/f.mtsl2", dict.getFSPath());
        assertEquals(0.6f, dict.getBlendalpha(), 0f);
        assertEquals(2, dict.getBlendstyle());
        assertEquals(2, dict.getDoAlongState());
        assertEquals(1, dict.getRealTimeForceOpenBlur());
        assertEquals(Arrays.asList("0", "2"), dict.getScaleType());
        assertEquals(Arrays.asList("online/m1.png", "online/m2.png"), dict.getMaskPaths());

        // No darkDict: the default dark corner from the assets.
        DarkCornerMaterialParam defaults = film.getmDarkCornerParam();
        // Though "online" was passed as the folder, the default keeps its "style/" paths, and its
        // blend state is 0.
        assertEquals("style/A13.jpg", defaults.getDarkBlendMaterials());
        assertEquals("style/PSMultiple.png", defaults.getDarkBlendStyle());
        assertEquals(0, defaults.getDarkBlendState());

        OnlineMaterialsParam ziRan = effect.getMaterials().get(1);
        assertEquals(119, ziRan.getFilterid());
        // A material with its own darkDict also keeps "style/" paths rather than "online/", and
        // its state of 1 differs from the default's 0.
        DarkCornerMaterialParam dark = ziRan.getmDarkCornerParam();
        assertEquals("style/A13.jpg", dark.getDarkBlendMaterials());
        assertEquals("style/PSMultiple.png", dark.getDarkBlendStyle());
        assertEquals(0.5f, dark.getDarkBlendAlpha(), 0f);
        assertEquals(1, dark.getDarkBlendState());
        assertEquals(1, dark.getDarkAfter());
    }

    @Test
    public void parsesAFilterConfigFromARootDictOrArray() throws Exception {
        // A root dict gives one material; a null file name and an empty folder are accepted, and
        // the dark corner param is present with alpha 0.7.
        OnlineMaterialsParam filter = OnlineEffectParser.parseOnlineFilterConfig(
                getClass().getResourceAsStream("/plist/filter.plist"), null, "");
        assertEquals(800, filter.getFilterid());
        assertEquals(0.7f, filter.getmDarkCornerParam().getDarkBlendAlpha(), 0f);

        // A root array gives one entry a dict, with no default dark corner.
        String array = "<plist><array><dict><key>ID</key><integer>5</integer></dict>"
                + "<dict><key>ID</key><integer>6</integer></dict></array></plist>";
        // Each dict of the root array becomes one material, in order, so the second holds ID 6.
        ArrayList<OnlineMaterialsParam> filters = OnlineEffectParser.parseOnlineFilterConfigArray(
                new ByteArrayInputStream(array.getBytes("UTF-8")), null, null);
        assertEquals(2, filters.size());
        assertEquals(6, filters.get(1).getFilterid());
        assertNull(filters.get(1).getmDarkCornerParam());
    }

    @Test
    public void anEmptyDictInTheRootArrayIsSkipped() throws Exception {
        // The empty dict gives no category, so categoryid 4 is the only entry.
        String plist = "<plist><array><dict/><dict><key>categoryid</key><integer>4</integer></dict>"
                + "</array></plist>";
        ArrayList<OnlineEffectParam> effects = OnlineEffectParser.Parser(
                new ByteArrayInputStream(plist.getBytes("UTF-8")), "effects.plist", null);
        assertEquals(1, effects.size());
        assertEquals(4, effects.get(0).getCategoryid());
    }

    @Test
    public void inputThatIsNotPlainXmlGivesNull() throws Exception {
        byte[] scrambled = {0x13, 0x7f, 0x02, 0x55, 0x00, 0x41};
        assertNull(OnlineEffectParser.Parser(new ByteArrayInputStream(scrambled), "missing.plist", "online"));
        // Both entry points return null rather than throwing on bytes that aren't plist XML.
        assertNull(OnlineEffectParser.parseOnlineFilterConfig(new ByteArrayInputStream(scrambled),
                "missing.plist", "online"));
    }
}
