// Stand-in for the obfuscated name of Glide's module interface, which no registry serves: a module
// sets its options on the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
