package com.Belrario.dirchihaja;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decoded images are preferred in ARGB_8888, four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
