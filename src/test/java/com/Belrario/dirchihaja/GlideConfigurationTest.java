/*
 * Checks that the Glide modules named in the test app's manifest ask for the PREFER_ARGB_8888
 * decode format. A builder subclass records the format handed to setDecodeFormat, and each parsed
 * module's applyOptions runs against that builder before the recorded value is compared.
 */
package com.Belrario.dirchihaja;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    /**
     * Stays null until a module calls setDecodeFormat, so the assertion also fails when no module
     * sets a format.
     */
    private DecodeFormat decodeFormat;

    @Test
    public void theGlideModuleThatTheManifestNamesAsksForArgb8888() {
        // Glide's own parser finds the modules that the manifest names.
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                decodeFormat = format;
                return super.setDecodeFormat(format);
            }
        };
        for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
            module.applyOptions(RuntimeEnvironment.getApplication(), builder);
        }
        // When several modules set a format, only the last one applied is compared.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat);
    }
}
