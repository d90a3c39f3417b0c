/*
 * Serializable data models: tutorial pages, a latitude and longitude pair, the device record the
 * registration worker posts, and the sign-in answer the page hands over.
 */
package com.dalverix.typerks.models

import kotlinx.serialization.Serializable

/** A page of the tutorial; it travels to TutorialActivity as an intent extra. */
@Serializable
data class TutorialPage(val title: String, val subtitle: String, val image: String) : java.io.Serializable

/**
 * Stored as JSON by OffersRepository and carried in worker input as two double keys.
 */
@Serializable
data class LastLocation(val latitude: Double, val longitude: Double)

@Serializable
data class AndroidDeviceInfo(
    val userId: String,
    val userName: String,
    val deviceType: String,
    val programNumber: String?,
    val timezoneId: String,
    val firebaseInstanceId: String,
)

@Serializable
data class AuthRegResponse(val authToken: String, val memberId: String, val programName: String, val programId: String)
