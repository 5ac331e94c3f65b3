/*
 * Stand-in for Glide's shrunk builder type, which no registry serves. It holds only the member that
 * GlideConfiguration sets: the decode format (a DecodeFormat of the real glide 3.7.0).
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
