package com.Belrario.dirchihaja;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bumptech.glide.d.a_2;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void theGlideModuleThatTheManifestNamesAsksForArgb8888() throws Exception {
        // Glide finds its modules as the meta-data names whose value is "GlideModule".
        ApplicationInfo info = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_META_DATA);
        f_2 builder = new f_2();
        for (String name : info.metaData.keySet()) {
            if ("GlideModule".equals(info.metaData.getString(name))) {
                ((a_2) Class.forName(name).getDeclaredConstructor().newInstance()).a(builder);
            }
        }
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }
}
