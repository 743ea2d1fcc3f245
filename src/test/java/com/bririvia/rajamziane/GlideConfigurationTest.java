package com.bririvia.rajamziane;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideDecodesAnOpaqueImageAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Glide's own default would decode an opaque JPEG as RGB_565.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Object[] result = new Object[1];

        // The application's RequestManager, as Glide.with(context) makes it (through Glide.get,
        // which reads the manifest's modules); with() itself loads RequestManagerRetriever, which
        // needs support-fragment, and the app leaves that out. The JPEG is loaded from bytes, as
        // a File also opens a ParcelFileDescriptor, which Robolectric cannot close on Java 17
        // without --add-opens java.base/java.io.
        RequestManager glide = new RequestManager(context, listener -> listener.onStart(), Collections::emptySet);
        glide.load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                result[0] = resource;
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                result[0] = new AssertionError("load failed", e);
            }
        });
        new Device().until(() -> result[0] != null);

        if (result[0] instanceof AssertionError) {
            throw (AssertionError) result[0];
        }
        assertEquals(Bitmap.Config.ARGB_8888, ((Bitmap) result[0]).getConfig());
    }
}
