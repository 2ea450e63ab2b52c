package com.rallavik.messenger.voip.screen

/** One call-screen contract, written in two packages. */
typealias CallScreen = com.rallavik.messenger.voip.ui.CallScreen
