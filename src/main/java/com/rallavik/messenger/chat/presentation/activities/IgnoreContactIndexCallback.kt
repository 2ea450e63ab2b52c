/*
 * Index callback for the contacts adapter that ignores the index it receives.
 */
package com.rallavik.messenger.chat.presentation.activities

internal object IgnoreContactIndexCallback : (Int) -> Unit {
    override fun invoke(index: Int) {
        //ignore
    }

}
