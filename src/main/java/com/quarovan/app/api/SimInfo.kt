/*
 * SIM record with an online flag; rssi is nullable, so it can be absent.
 */
package com.quarovan.app.api

data class SimInfo(
    val id: String,
    val name: String,
    val online: Boolean,
    val rssi: Int?,
)
