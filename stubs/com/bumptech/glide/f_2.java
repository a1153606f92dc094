// Stand-in for the obfuscated name of Glide's builder, which no registry serves: the field `g` holds
// the decode format, Glide 3.7.0's own DecodeFormat.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
