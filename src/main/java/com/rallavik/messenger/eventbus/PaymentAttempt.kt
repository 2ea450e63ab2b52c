/*
 * Event with an empty message that wraps a license response object.
 */
package com.rallavik.messenger.eventbus

import com.rallavik.messenger.network.api.responses.LicenseResponse

class PaymentAttempt(val licenseResponse: LicenseResponse) : Event("")
