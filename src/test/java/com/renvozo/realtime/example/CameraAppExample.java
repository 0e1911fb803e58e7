package com.renvozo.realtime.example;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.realtime.Frames;
import com.renvozo.realtime.filter.GPUImageFilter;
import com.renvozo.realtime.param.EffectParam;
import com.renvozo.realtime.param.OnlineMaterialsParam;
import com.renvozo.realtime.parse.OnlineEffectParser;
import com.renvozo.realtime.util.MTFilterControl;
import com.renvozo.realtime.util.MTFilterGroup;
import com.renvozo.realtime.util.MTFilterOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/**
 * The camera app's part, run under Robolectric to see the library work; it asserts nothing:
 * mvn -B test -Dtest=CameraAppExample -Dsurefire.failIfNoSpecifiedTests=false -Deffect=101
 */
@RunWith(RobolectricTestRunner.class)
public class CameraAppExample {

    @Test
    public void takePhoto() throws Exception {
        // The id comes from the system property "effect", with 101 as the default.
        int effectId = Integer.getInteger("effect", 101);
        Context context = RuntimeEnvironment.getApplication();

        // An online effect's config brings the dark corner; the effect itself is picked by id.
        OnlineMaterialsParam material = OnlineEffectParser.parseOnlineFilterConfig(
                getClass().getResourceAsStream("/plist/filter.plist"), null, null);
        EffectParam param = new EffectParam(material, new MTFilterOperation(true, false, true),
                EffectParam.RealFilterTargetType.MT_TAKE_PHOTO);
        param.setEffectId(effectId);
        GPUImageFilter chain = MTFilterControl.getFiltersByParam(context, param);
        // GPUImageFilter's own getFilters gives null, so this loop relies on the chain returning a
        // list.
        for (GPUImageFilter filter : chain.getFilters()) {
            System.out.println("filter: " + filter.getClass().getSimpleName());
        }

        // On the GL thread: init for the camera's texture, the preview size, a frame, a photo.
        chain.init(Frames.CAMERA_RENDER_TYPE);
        // The preview and the capture share 640x480, so the capture's size change and restore
        // leave the framebuffers the same size.
        chain.onOutputSizeChanged(640, 480);
        chain.onDraw(Frames.CAMERA_TEXTURE, Frames.CUBE, Frames.TEXTURE, Frames.TEXTURE, Frames.ROTATE, false);
        ArrayList<Bitmap> photos = chain.drawBitmapArray(Frames.CAMERA_TEXTURE, 640, 480, Frames.CUBE,
                Frames.TEXTURE, Frames.CUBE, Frames.TEXTURE, Frames.ROTATE, true);

        // Only two names are given, so photos is expected to hold the filtered bitmap first, then
        // the unfiltered one.
        String[] names = {"filtered", "original"};
        for (int i = 0; i < photos.size(); i++) {
            File file = new File("target", "photo-" + effectId + "-" + names[i] + ".png");
            MTFilterGroup.saveBitmapToSDcard(file.getPath(), photos.get(i), Bitmap.CompressFormat.PNG);
            // file.length() is 0 when nothing was written.
            System.out.println("saved: " + file + " (" + file.length() + " bytes, "
                    + photos.get(i).getWidth() + "x" + photos.get(i).getHeight() + ")");
        }
        // This must run on the GL thread, since it deletes programs and framebuffers.
        chain.destroy();
    }
}
