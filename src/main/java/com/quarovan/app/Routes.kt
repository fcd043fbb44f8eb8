/*
 * Holds navigation route names; activeCall URL-encodes the number, so "+15551234" becomes
 * "%2B15551234".
 */
package com.quarovan.app

import java.net.URLEncoder

object Routes {
    const val AUTH = "auth"
    const val MAIN = "main"
    const val ACTIVE_CALL = "active_call/{phoneNumber}"
    fun activeCall(phone: String) = "active_call/${URLEncoder.encode(phone, "UTF-8")}"
}
