/*
 * Stand-in for Glide's shrunk module type, which no registry serves. It holds only the member that
 * GlideConfiguration implements: the call that configures the builder.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a_2 {
    void a(f_2 builder);
}
