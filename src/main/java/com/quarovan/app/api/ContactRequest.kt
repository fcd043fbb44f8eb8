/*
 * Request body for a contact; phoneNumber is sent under the JSON key phone_number.
 */
package com.quarovan.app.api

import com.google.gson.annotations.SerializedName

data class ContactRequest(
    val name: String,
    @SerializedName("phone_number") val phoneNumber: String,
)
