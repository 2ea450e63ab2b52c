package com.rallavik.messenger.voip.params

/** A signaling message read from JSON (offer/answer sdp, or an ICE candidate). */
typealias IceCandidateParams = VoiceCallExtraParams

/** The parameters of the call notification. */
typealias NotificationParams = ParametersNotificationService
