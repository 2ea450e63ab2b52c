/*
 * Maps each TransferState ordinal to a small int: IN_PROGRESS is 1, COMPLETED is 2, and any other
 * state stays at the zero every new int array starts with.
 */
package com.rallavik.messenger.settings.event;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

public final class TransferStateSwitchMap {

    public static final int[] $SwitchMap$com$amazonaws$mobileconnectors$s3$transferutility$TransferState = new int[TransferState.values().length];

    static {
        $SwitchMap$com$amazonaws$mobileconnectors$s3$transferutility$TransferState[TransferState.IN_PROGRESS.ordinal()] = 1;
        $SwitchMap$com$amazonaws$mobileconnectors$s3$transferutility$TransferState[TransferState.COMPLETED.ordinal()] = 2;
    }
}
