/*
 * Marks the app's Glide module so that Glide's annotation processing generates its API.
 */
package com.mellaren.musicplayer

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule()
