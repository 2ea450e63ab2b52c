/*
 * Carries one DriverLicenseDocument as the only value of this event.
 */
package com.rallavik.documents.events

import com.rallavik.documents.model.DriverLicenseDocument

data class AddDriverLicense(
    val driverLicense: DriverLicenseDocument
)
