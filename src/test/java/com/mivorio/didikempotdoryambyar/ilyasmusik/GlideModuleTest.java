/*
 * Checks that the Glide instance built for the application prefers ARGB_8888 decoding, reading
 * Glide's private decodeFormat field by reflection.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideModuleTest {
    @Test
    public void glideBuiltFromTheManifestPrefersArgb8888() {
        // Glide 3's own default is RGB_565; the module the manifest registers changes it.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds the singleton on its first call, so the field shows the configuration
        // applied at that build.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
