/*
 * Names the states a test call can be in, including an error.
 */
package com.quarovan.app.ui.calls

enum class TestCallState { LOADING, IDLE, CONNECTING, CONNECTED, ENDED, ERROR }
