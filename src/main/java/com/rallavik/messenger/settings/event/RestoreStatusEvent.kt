/*
 * Event payload for a restore, carrying a status, a progress value tied to that status and
 * optional backup details. The one-argument constructor leaves the percentage at 0 and the owner,
 * date and size empty.
 */
package com.rallavik.messenger.settings.event

class RestoreStatusEvent {

    var restoreStatus : RestoreStatus
        private set

    var percentage: Int = 0
        private set

    var backupOwner: String = ""
        private set

    var backupDate: String = ""
        private set

    var backupSize: String = ""
        private set

    enum class RestoreStatus {
        RESTORE_ALLOWED,
        RESTORE_NOT_ALLOWED,
        RESTORE_IN_PROGRESS,
        RESTORE_COMPLETED,
        RESTORE_SKIPPED,
        RESTORE_FAILED
    }

    constructor(restoreStatus: RestoreStatus) : this(restoreStatus, 0, "", "", "")

    constructor(restoreStatus: RestoreStatus, percentage: Int, jid: String, backupDate: String, backupSize: String) {
        this.restoreStatus = restoreStatus
        //If the transfer is in progress percentage value is updated to the actual value
        this.percentage = when(this.restoreStatus) {
            RestoreStatus.RESTORE_IN_PROGRESS -> percentage
            RestoreStatus.RESTORE_COMPLETED -> 100
            else -> 0
        }
        // The jid argument becomes backupOwner.
        this.backupOwner = jid
        this.backupDate = backupDate
        this.backupSize = backupSize
    }

}
