package com.rallavik.messenger.settings.event

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState

class DownloadProgressEvent {

    var state : TransferState
        private set
    var percentage: Int = 0
        private set

    constructor(status: TransferState) : this(status, 0)

    /**
     * A passed percentage is kept only for IN_PROGRESS. COMPLETED always reports 100 and other
     * states report 0.
     */
    constructor(status: TransferState, percentage: Int) {
        state = status
        //If the transfer is in progress percentage value is updated to the actual value
        this.percentage = when(state) {
            TransferState.IN_PROGRESS -> percentage
            TransferState.COMPLETED -> 100
            else -> 0
        }
    }

}
