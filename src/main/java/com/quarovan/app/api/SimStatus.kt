/*
 * Holds a list of SimInfo entries with total, online and offline counts.
 */
package com.quarovan.app.api

data class SimStatus(
    val sims: List<SimInfo>,
    val total: Int,
    val online: Int,
    val offline: Int
)
