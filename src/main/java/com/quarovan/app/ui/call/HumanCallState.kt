/*
 * Lists the stages and final outcomes a call can reach.
 */
package com.quarovan.app.ui.call

enum class HumanCallState { DIALING, RINGING, CONNECTED, NO_ANSWER, ENDED, ERROR }
