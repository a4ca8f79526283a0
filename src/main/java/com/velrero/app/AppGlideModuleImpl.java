package com.velrero.app;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

// Glide's compiler generates GlideApp next to this class
@GlideModule
public final class AppGlideModuleImpl extends AppGlideModule {
}
