package com.rallavik.messenger

import com.bumptech.glide.module.AppGlideModule

/**
 * Application-wide Glide module.
 */
class MyAppGlideModule : AppGlideModule()
