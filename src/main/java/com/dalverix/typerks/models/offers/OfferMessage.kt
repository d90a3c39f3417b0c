package com.dalverix.typerks.models.offers

import kotlinx.serialization.Serializable

/** An offer and its zone: a circle of radius metres around its centre. */
@Serializable
data class OfferMessage(val id: Long, val title: String, val latitude: Double, val longitude: Double, val radius: Float)
