/*
 * Two ordinal lookup tables. For TransferState only IN_PROGRESS is set, to 1, and every other
 * state reads 0. For RestoreStatus, RESTORE_COMPLETED is 1, RESTORE_FAILED 2 and
 * RESTORE_IN_PROGRESS 3.
 */
package com.rallavik.messenger.settings.presentation.views.activities;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.rallavik.messenger.settings.event.RestoreStatusEvent;

public final class RestoreActivitySwitchMap {

    public static final int[] $SwitchMap$com$amazonaws$mobileconnectors$s3$transferutility$TransferState = new int[TransferState.values().length];
    public static final int[] $SwitchMap$com$rallavik$messenger$settings$event$RestoreEvent$RestoreState;

    static {
        $SwitchMap$com$amazonaws$mobileconnectors$s3$transferutility$TransferState[TransferState.IN_PROGRESS.ordinal()] = 1;
        // This final field has no initialiser, so Java requires this single assignment in the
        // static block; its size follows the RestoreStatus constant count.
        $SwitchMap$com$rallavik$messenger$settings$event$RestoreEvent$RestoreState = new int[RestoreStatusEvent.RestoreStatus.values().length];
        $SwitchMap$com$rallavik$messenger$settings$event$RestoreEvent$RestoreState[RestoreStatusEvent.RestoreStatus.RESTORE_COMPLETED.ordinal()] = 1;
        $SwitchMap$com$rallavik$messenger$settings$event$RestoreEvent$RestoreState[RestoreStatusEvent.RestoreStatus.RESTORE_FAILED.ordinal()] = 2;
        $SwitchMap$com$rallavik$messenger$settings$event$RestoreEvent$RestoreState[RestoreStatusEvent.RestoreStatus.RESTORE_IN_PROGRESS.ordinal()] = 3;
    }
}
