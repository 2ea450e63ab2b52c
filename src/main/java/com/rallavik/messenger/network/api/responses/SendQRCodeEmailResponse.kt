package com.rallavik.messenger.network.api.responses

import f.e.c.x.c

/**
 * qrToken has no default and cannot be null, so it must always be supplied.
 */
class SendQRCodeEmailResponse(
    @c("qrToken")
    var qrToken: String
)
