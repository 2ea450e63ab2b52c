package com.rallavik.messenger.network.api.responses

import f.e.c.x.c

/**
 * Not a data class, so instances compare by identity. All three parameters are required and
 * non-null.
 */
class ResponseRallavikUrl(
    @c("rallavikModuleId")
    var rallavikModuleId: Int,

    @c("status")
    var status: String,

    @c("redirectUrl")
    var redirectUrl: String
)
