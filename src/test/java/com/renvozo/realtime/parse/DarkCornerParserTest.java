/*
 * Runs DarkCornerParser.Parser under Robolectric, on a plist from the test resources and on small
 * inline plists, and checks the DarkCornerParam list it builds. The cases cover material paths
 * with the folder in front, an entry with no dark material, a skipped empty dict, and null for
 * input that isn't plist XML.
 */
package com.renvozo.realtime.parse;

import com.renvozo.realtime.param.DarkCornerMaterialParam;
import com.renvozo.realtime.param.DarkCornerParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DarkCornerParserTest {

    @Test
    public void parsesDarkCornersWithTheMaterialsFolder() throws Exception {
        // The third argument is the materials folder, and the asserted paths show it joined in
        // front of each file name with a slash.
        ArrayList<DarkCornerParam> params = DarkCornerParser.Parser(
                getClass().getResourceAsStream("/plist/darkcorner.plist"), "darkcorner.plist", "materials");
        assertEquals(2, params.size());
        assertEquals(105, params.get(0).getFilterId());
        DarkCornerMaterialParam dark = params.get(0).getDarkMaterialParam();
        assertEquals("materials/A13.jpg", dark.getDarkBlendMaterials());
        assertEquals("materials/PSMultiple.png", dark.getDarkBlendStyle());
        assertEquals(0.6f, dark.getDarkBlendAlpha(), 0f);
        assertEquals(1, dark.getDarkBlendState());
        assertEquals(1, dark.getDarkAfter());

        assertEquals(119, params.get(1).getFilterId());
        // An entry without dark corner data still gives a DarkCornerParam, but its material param
        // is null, so callers must check it.
        assertNull(params.get(1).getDarkMaterialParam());
    }

    @Test
    public void anEmptyDictInTheRootArrayIsSkipped() throws Exception {
        // The empty dict gives no entry, so the Filterid 7 dict lands at index 0 as the only
        // element, even with a null folder.
        String plist = "<plist><array><dict/><dict><key>Filterid</key><integer>7</integer></dict>"
                + "</array></plist>";
        ArrayList<DarkCornerParam> params = DarkCornerParser.Parser(
                new ByteArrayInputStream(plist.getBytes("UTF-8")), "darkcorner.plist", null);
        assertEquals(1, params.size());
        assertEquals(7, params.get(0).getFilterId());
    }

    @Test
    public void inputThatIsNotPlainXmlGivesNull() throws Exception {
        byte[] scrambled = {0x13, 0x7f, 0x02, 0x55, 0x00, 0x41};
        // Bytes that don't read as plist XML make Parser return null, not an empty list.
        assertNull(DarkCornerParser.Parser(new ByteArrayInputStream(scrambled), "missing.plist", "materials"));
    }
}
