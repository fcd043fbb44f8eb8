/*
 * Declares the Retrofit endpoints for the backend: auth, assistants, billing with mobile-money
 * top-ups, calls, and the phone book. Every method is a suspend function returning Response, so a
 * non-2xx reply comes back as a Response with its status code and error body instead of throwing,
 * while network failures still throw. Paths have no leading slash, so they resolve against the
 * base URL the Retrofit instance is built with. No method takes a token parameter, so credentials
 * are not passed through these calls.
 */
package com.quarovan.app.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface QuaroVanApi {

    // ── Auth ──────────────────────────────────────────────────────────────────
    @POST("api/auth/register")
    suspend fun register(@Body req: RegisterRequest): Response<AuthTokens>

    @POST("api/auth/send-otp")
    suspend fun requestOtp(@Body req: OtpRequest): Response<OtpResponse>

    /**
     * Posts to the login endpoint, not a verify path, sending the email and OTP code, and like
     * register it yields AuthTokens.
     */
    @POST("api/auth/login")
    suspend fun verifyOtp(@Body req: VerifyOtpRequest): Response<AuthTokens>

    @GET("api/auth/me")
    suspend fun getMe(): Response<UserProfile>

    // ── Assistants ────────────────────────────────────────────────────────────
    @GET("api/assistants")
    suspend fun listAssistants(): Response<List<Assistant>>

    @POST("api/assistants")
    suspend fun createAssistant(@Body req: AssistantCreateRequest): Response<Assistant>

    /**
     * Reuses the create body, so an update sends the same full set of fields that creation does.
     */
    @PUT("api/assistants/{id}")
    suspend fun updateAssistant(
        @Path("id") id: String,
        @Body req: AssistantCreateRequest,
    ): Response<Assistant>

    @DELETE("api/assistants/{id}")
    suspend fun deleteAssistant(@Path("id") id: String): Response<Map<String, @JvmSuppressWildcards Any>>

    // ── Billing ───────────────────────────────────────────────────────────────
    @GET("api/billing/balance")
    suspend fun getBalance(): Response<BalanceResponse>

    @GET("api/billing/transactions")
    suspend fun listTransactions(): Response<List<TransactionRecord>>

    @POST("api/payments/momo")
    suspend fun momoTopup(@Body req: MomoTopupRequest): Response<MomoTopupResponse>

    /**
     * Retrofit URL-encodes the ref path value, so a ref containing a slash stays a single path
     * segment.
     */
    @GET("api/payments/momo/status/{ref}")
    suspend fun momoStatus(@Path("ref") ref: String): Response<MomoStatusResponse>

    // ── Calls ─────────────────────────────────────────────────────────────────
    @POST("api/calls/single")
    suspend fun makeSingleCall(@Body req: SingleCallRequest): Response<Map<String, @JvmSuppressWildcards Any>>

    @GET("api/calls")
    suspend fun listCalls(): Response<List<CallRecord>>

    /**
     * Kotlin callers that omit limit send limit=100 in the query.
     */
    @GET("api/calls/transcripts")
    suspend fun listTranscripts(
        @Query("limit") limit: Int = 100,
    ): Response<List<TranscriptCallPreview>>

    @GET("api/calls/{id}")
    suspend fun getCall(@Path("id") id: String): Response<CallRecord>

    @GET("api/calls/sims/status")
    suspend fun getSimsStatus(): Response<SimStatus>

    @POST("api/calls/test-browser")
    suspend fun startBrowserTestCall(
        @Body req: TestBrowserCallRequest,
    ): Response<TestBrowserCallResponse>

    /**
     * The room name in the path selects which browser test session this ends.
     */
    @POST("api/calls/test-browser/{roomName}/hangup")
    suspend fun hangupBrowserTestCall(
        @Path("roomName") roomName: String,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    @POST("api/calls/dial")
    suspend fun dialCall(@Body req: HumanDialRequest): Response<HumanDialResponse>

    @POST("api/calls/dial/{roomName}/hangup")
    suspend fun hangupDialCall(
        @Path("roomName") roomName: String,
    ): Response<Map<String, @JvmSuppressWildcards Any>>

    // ── Phone Book ────────────────────────────────────────────────────────────
    @GET("api/phonebook")
    suspend fun listContacts(): Response<List<SavedContact>>

    @POST("api/phonebook")
    suspend fun addContact(@Body req: ContactRequest): Response<SavedContact>

    @PUT("api/phonebook/{id}")
    suspend fun updateContact(
        @Path("id") id: String,
        @Body req: ContactRequest,
    ): Response<SavedContact>

    @DELETE("api/phonebook/{id}")
    suspend fun deleteContact(@Path("id") id: String): Response<Map<String, @JvmSuppressWildcards Any>>
}
