package core

import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module. Glide's annotation processor does not run in this build, so
 * initializeApp applies it by hand; it keeps Glide's default options and components.
 */
class ZAppGlideModule : AppGlideModule()
