package com.rallavik.messenger.network.api.responses

import f.e.c.x.a
import f.e.c.x.c

class UserWebLogin {
    /**
     * Stays null until set.
     */
    @c("token")
    @a
    var token: String? = null
}
