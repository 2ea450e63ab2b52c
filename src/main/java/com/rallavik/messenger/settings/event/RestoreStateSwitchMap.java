/*
 * Lookup table indexed by RestoreStatus ordinal: RESTORE_IN_PROGRESS gives 1, RESTORE_COMPLETED
 * gives 2, and every other status keeps the array's default 0.
 */
package com.rallavik.messenger.settings.event;

public final class RestoreStateSwitchMap {

    public static final int[] $SwitchMap$com$rallavik$messenger$settings$event$RestoreEvent$RestoreState = new int[RestoreStatusEvent.RestoreStatus.values().length];

    static {
        $SwitchMap$com$rallavik$messenger$settings$event$RestoreEvent$RestoreState[RestoreStatusEvent.RestoreStatus.RESTORE_IN_PROGRESS.ordinal()] = 1;
        $SwitchMap$com$rallavik$messenger$settings$event$RestoreEvent$RestoreState[RestoreStatusEvent.RestoreStatus.RESTORE_COMPLETED.ordinal()] = 2;
    }
}
