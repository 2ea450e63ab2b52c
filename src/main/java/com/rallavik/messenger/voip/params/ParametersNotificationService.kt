package com.rallavik.messenger.voip.params

import f.e.c.x.c

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor.
 */
data class ParametersNotificationService(
    @c("remoteJid")
    val remoteJid: String = ""
)
