// Stands in for the Pro API server (which no registry serves): accounts, sessions and deletion requests, in memory.
package com.teldalor.stub.proserver

import io.ktor.http.HttpStatusCode
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** A refused request: answered with [status] and [message] in the envelope. */
internal class ApiError(val status: HttpStatusCode, override val message: String) : Exception(message)

/** A successful answer: the envelope's message and data. */
internal class Reply(val message: String, val data: JsonElement = JsonNull)

/** The device a request names in its X-Device-Key/Type/Name headers. */
internal class Device(val key: String?, val type: String?, val name: String?)

/**
 * The server's state. Every method runs under the store's lock; times are epoch milliseconds.
 * Profile `status`: 1 active, 2 consent withdrawn, 3 deletion requested.
 */
internal class ProStore(
    private val accessTokenTtlSeconds: Long,
    private val refreshTokenTtlSeconds: Long,
    private val coolingOffSeconds: Long,
    private val profileReviewSeconds: Long,
    private val resetCodeSink: (email: String, code: String) -> Unit,
) {
    private class Account(val uuid: String, val email: String, var name: String, var avatar: String?, var signature: String?) {
        var salt = ByteArray(0)
        var hash = ByteArray(0)
        var consent: JsonObject? = null
        var consentWithdrawn = false
        var deletion: Deletion? = null
        /** requestId of each withdrawn deletion to the withdrawId that withdrew it. */
        val withdrawnDeletions = mutableMapOf<String, String>()
        /** The profile from before the edit that awaits review. */
        var review: ProfileReview? = null
        val createdAt = System.currentTimeMillis()
    }

    private class Deletion(val requestId: String, val acceptedAt: Long)

    private class ProfileReview(val name: String, val avatar: String?, val signature: String?, val submittedAt: Long)

    private class Session(val id: Long, val account: Account, var managementOnly: Boolean, val device: Device) {
        val createdAt = System.currentTimeMillis()
        var accessToken = ""
        var accessExpiresAt = 0L
        var refreshToken = ""
        var refreshExpiresAt = 0L
    }

    private class ResetCode(val code: String, val expiresAt: Long)

    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableListOf<Session>()
    private val resetCodes = mutableMapOf<String, ResetCode>()
    private var nextSessionId = 1L
    /** Avatar pictures by id: the bytes and their content type. */
    private val avatars = mutableMapOf<String, Pair<ByteArray, String>>()

    /** What avatar URLs start with: the server's own address, set once it listens. */
    var baseUrl = ""

    @Synchronized
    fun register(body: JsonObject): Reply {
        val email = body.required("email").trim()
        if (!email.contains('@')) throw badRequest("The email address is not valid")
        val consent = requireConsent(body["consent"])
        if (accounts.containsKey(email.lowercase())) throw ApiError(HttpStatusCode.Conflict, "An account with this email already exists")
        val name = body.text("name")?.trim()?.takeIf(String::isNotEmpty) ?: email.substringBefore('@')
        val account = Account(UUID.randomUUID().toString(), email, name, body.text("avatar"), body.text("signature"))
        setPassword(account, body.required("password"))
        account.consent = consent
        accounts[email.lowercase()] = account
        return Reply("Account created; you can sign in now", buildJsonObject { put("uuid", account.uuid); put("email", email) })
    }

    /** A normal sign-in needs the consent and keeps it with the account; `accountManagement` needs none. */
    @Synchronized
    fun login(body: JsonObject, device: Device): Reply {
        val account = checkPassword(body.required("email"), body.required("password"))
        val managementOnly = body.flag("accountManagement") == true
        if (!managementOnly) {
            account.consent = requireConsent(body["consent"])
            account.consentWithdrawn = false
        }
        val session = Session(nextSessionId++, account, managementOnly, device)
        issueTokens(session)
        sessions.removeAll { it.account === account && device.key != null && it.device.key == device.key }
        sessions += session
        return Reply(if (managementOnly) "Signed in to manage the account" else "Signed in", sessionData(session))
    }

    /** Renews both tokens of the session the refresh token belongs to; the old ones stop working. */
    @Synchronized
    fun refresh(body: JsonObject): Reply {
        val token = body.required("refreshToken")
        val session = sessions.firstOrNull { it.refreshToken == token && it.refreshExpiresAt > now() }
            ?: throw ApiError(HttpStatusCode.Unauthorized, "The sign-in has expired; please sign in again")
        issueTokens(session)
        return Reply("Sign-in renewed", sessionData(session))
    }

    /** Answers the same whether or not the address has an account; the code goes to [resetCodeSink]. */
    @Synchronized
    fun forgotPassword(body: JsonObject): Reply {
        val email = body.required("email").trim().lowercase()
        if (accounts.containsKey(email)) {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            val code = String(CharArray(10) { alphabet[random.nextInt(alphabet.length)] })
            resetCodes[email] = ResetCode(code, now() + RESET_CODE_TTL_MS)
            resetCodeSink(accounts.getValue(email).email, code)
        }
        return Reply("If the address belongs to an account, a reset code has been sent to it")
    }

    /** Takes the code once; the new password ends every session of the account. */
    @Synchronized
    fun resetPassword(body: JsonObject): Reply {
        val email = body.required("email").trim().lowercase()
        val code = body.required("code").trim()
        val newPassword = body.required("newPassword")
        val stored = resetCodes[email]
        val account = accounts[email]
        if (account == null || stored == null || stored.expiresAt <= now() || stored.code != code) {
            throw badRequest("The reset code is not valid or has expired")
        }
        setPassword(account, newPassword)
        resetCodes.remove(email)
        sessions.removeAll { it.account === account }
        return Reply("Password changed; please sign in with the new password")
    }

    /** The session of a bearer access token that has not expired, else 401. */
    @Synchronized
    fun sessionId(authorization: String?): Long {
        val token = authorization?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: throw ApiError(HttpStatusCode.Unauthorized, "Please sign in")
        return sessions.firstOrNull { it.accessToken == token && it.accessExpiresAt > now() }?.id
            ?: throw ApiError(HttpStatusCode.Unauthorized, "The sign-in has expired; please sign in again")
    }

    /** The uuid of the account a session belongs to: what other stores keep their data under. */
    @Synchronized
    fun accountUuid(sessionId: Long): String = session(sessionId).account.uuid

    @Synchronized
    fun profile(sessionId: Long): Reply = Reply("Profile loaded", profileData(session(sessionId).account))

    /**
     * Takes an edit under review: the profile shows it at once and is locked until the review is
     * withdrawn or, after [profileReviewSeconds], accepted. A blank name keeps the old one.
     */
    @Synchronized
    fun updateProfile(sessionId: Long, form: ProfileForm): Reply {
        val account = session(sessionId).account
        val avatar = form.avatar
        if (underReview(account)) throw ApiError(HttpStatusCode.Conflict, "The last profile change is still under review")
        if (avatar != null && (!avatar.second.startsWith("image/") || ImageIO.read(avatar.first.inputStream()) == null)) {
            throw badRequest("The avatar is not a picture")
        }
        account.review = ProfileReview(account.name, account.avatar, account.signature, now())
        form.name?.trim()?.takeIf(String::isNotEmpty)?.let { account.name = it }
        form.signature?.let { account.signature = it.trim() }
        avatar?.let { account.avatar = "$baseUrl/api/avatars/${token().also { id -> avatars[id] = avatar }}" }
        return Reply("Profile saved; the change is under review", profileData(account))
    }

    /** Restores the profile from before the edit under review. */
    @Synchronized
    fun withdrawProfileReview(sessionId: Long): Reply {
        val account = session(sessionId).account
        val review = account.review?.takeIf { underReview(account) } ?: throw ApiError(HttpStatusCode.Conflict, "No profile change awaits review")
        account.name = review.name
        account.avatar = review.avatar
        account.signature = review.signature
        account.review = null
        return Reply("Profile review withdrawn")
    }

    @Synchronized
    fun avatar(id: String): Pair<ByteArray, String>? = avatars[id]

    /** A wrong old password is refused with 400; the new one ends every session of the account. */
    @Synchronized
    fun changePassword(sessionId: Long, body: JsonObject): Reply {
        val account = session(sessionId).account
        verifyPassword(account, body.required("oldPassword"))
        setPassword(account, body.required("newPassword"))
        sessions.removeAll { it.account === account }
        return Reply("Password changed; please sign in with the new password")
    }

    /** The sessions of the account, one per sign-in and device key, with the device each was made from. */
    @Synchronized
    fun devices(sessionId: Long, page: Int, pageSize: Int): Reply {
        val account = session(sessionId).account
        val own = sessions.filter { it.account === account && it.refreshExpiresAt > now() }
        val size = pageSize.coerceIn(1, 100)
        val list = buildJsonArray {
            own.drop((page.coerceAtLeast(1) - 1) * size).take(size).forEach { s ->
                add(buildJsonObject {
                    put("id", s.id); put("deviceType", s.device.type); put("deviceName", s.device.name)
                    put("deviceKey", s.device.key); put("createdAt", s.createdAt)
                })
            }
        }
        return Reply("Devices loaded", buildJsonObject { put("list", list); put("total", own.size); put("page", page) })
    }

    @Synchronized
    fun removeDevice(sessionId: Long, id: Long): Reply {
        val account = session(sessionId).account
        if (!sessions.removeAll { it.account === account && it.id == id }) throw ApiError(HttpStatusCode.NotFound, "No such device")
        return Reply("The device has been signed out")
    }

    /** Withdraws the consent; the account's sessions are limited to account management from then on. */
    @Synchronized
    fun withdrawConsent(sessionId: Long, body: JsonObject): Reply {
        val account = session(sessionId).account
        if (body.flag("confirm") == false) throw badRequest("Please confirm the withdrawal")
        verifyPassword(account, body.required("password"))
        account.consent = null
        account.consentWithdrawn = true
        sessions.filter { it.account === account }.forEach { it.managementOnly = true }
        return Reply("Consent withdrawn", buildJsonObject { put("consentWithdrawn", true) })
    }

    @Synchronized
    fun deletion(sessionId: Long): Reply = session(sessionId).account.let { Reply(deletionLabel(it), deletionData(it)) }

    @Synchronized
    fun deletionEligibility(sessionId: Long): Reply {
        val blockers = deletionBlockers(session(sessionId).account)
        return Reply(
            if (blockers.isEmpty()) "The account can be deleted" else blockers.first(),
            buildJsonObject {
                put("canApply", blockers.isEmpty())
                put("blockers", buildJsonArray { blockers.forEach { add(buildJsonObject { put("message", it) }) } })
            },
        )
    }

    /** Starts the cooling-off period; a retry with the same requestId answers the state it made. */
    @Synchronized
    fun applyDeletion(sessionId: Long, body: JsonObject): Reply {
        val account = session(sessionId).account
        val requestId = uuid(body.required("requestId"))
        if (body.flag("confirm") != true) throw badRequest("Please confirm the deletion")
        verifyPassword(account, body.required("password"))
        when {
            account.deletion?.requestId == requestId -> Unit
            account.deletion != null -> throw ApiError(HttpStatusCode.Conflict, deletionBlockers(account).first())
            requestId in account.withdrawnDeletions -> throw ApiError(HttpStatusCode.Conflict, "This deletion request was withdrawn")
            else -> account.deletion = Deletion(requestId, now())
        }
        return Reply(deletionLabel(account), deletionData(account))
    }

    /** Ends the cooling-off period's request; a retry with the same withdrawId answers the state it made. */
    @Synchronized
    fun withdrawDeletion(sessionId: Long, requestId: String, body: JsonObject): Reply {
        val account = session(sessionId).account
        val id = uuid(requestId)
        val withdrawId = body.required("withdrawId")
        val deletion = account.deletion
        if (deletion?.requestId == id) {
            if (deletionEndsAt(deletion) <= now()) throw ApiError(HttpStatusCode.Conflict, "The cooling-off period is over")
            account.deletion = null
            account.withdrawnDeletions[id] = withdrawId
        } else if (account.withdrawnDeletions[id] != withdrawId) {
            throw ApiError(HttpStatusCode.NotFound, "No deletion request with this id")
        }
        return Reply("Deletion request withdrawn", deletionData(account))
    }

    private fun session(id: Long): Session =
        sessions.firstOrNull { it.id == id } ?: throw ApiError(HttpStatusCode.Unauthorized, "Please sign in again")

    private fun issueTokens(session: Session) {
        session.accessToken = token()
        session.accessExpiresAt = now() + accessTokenTtlSeconds * 1000
        session.refreshToken = token()
        session.refreshExpiresAt = now() + refreshTokenTtlSeconds * 1000
    }

    private fun sessionData(session: Session) = buildJsonObject {
        put("accessToken", session.accessToken)
        put("refreshToken", session.refreshToken)
        put("tokenType", "Bearer")
        put("expiresIn", accessTokenTtlSeconds)
        put("managementOnly", session.managementOnly)
        put("consentWithdrawn", session.account.consentWithdrawn)
        put("user", profileData(session.account))
    }

    private fun profileData(account: Account) = buildJsonObject {
        put("uuid", account.uuid)
        put("email", account.email)
        put("name", account.name)
        put("avatar", account.avatar)
        put("signature", account.signature)
        put("status", if (account.deletion != null) 3 else if (account.consentWithdrawn) 2 else 1)
        put("profileEditable", !underReview(account))
        put("consentWithdrawn", account.consentWithdrawn)
        put("createdAt", account.createdAt)
    }

    private fun underReview(account: Account) = account.review.let { it != null && it.submittedAt + profileReviewSeconds * 1000 > now() }

    private fun deletionBlockers(account: Account): List<String> =
        if (account.deletion != null) listOf("A deletion request for this account is already in progress") else emptyList()

    private fun deletionEndsAt(deletion: Deletion) = deletion.acceptedAt + coolingOffSeconds * 1000

    private fun deletionPhase(account: Account): String = when (val deletion = account.deletion) {
        null -> "active"
        else -> if (deletionEndsAt(deletion) > now()) "cooling_off" else "pending_deletion"
    }

    private fun deletionLabel(account: Account): String = when (deletionPhase(account)) {
        "active" -> "No deletion requested"
        "cooling_off" -> "Deletion requested; it can be withdrawn until ${Instant.ofEpochMilli(deletionEndsAt(account.deletion!!))}"
        else -> "The cooling-off period is over; the account awaits deletion"
    }

    private fun deletionData(account: Account) = buildJsonObject {
        put("phase", deletionPhase(account))
        put("statusLabel", deletionLabel(account))
        account.deletion?.let { deletion ->
            put("status", "accepted")
            put("requestId", deletion.requestId)
            put("acceptedAt", Instant.ofEpochMilli(deletion.acceptedAt).toString())
            put("coolingOffEndsAt", Instant.ofEpochMilli(deletionEndsAt(deletion)).toString())
        }
    }

    private fun requireConsent(element: JsonElement?): JsonObject {
        val consent = element as? JsonObject ?: throw badRequest("Please accept the terms to continue")
        if (consent.flag("accepted") != true || consent.flag("crossBorderAccepted") != true || consent.flag("adultConfirmed") != true) {
            throw badRequest("The terms, the cross-border processing and the age confirmation must all be accepted")
        }
        return JsonObject(consent + ("acceptedAt" to JsonPrimitive(Instant.now().toString())))
    }

    private fun checkPassword(email: String, password: String): Account {
        val account = accounts[email.trim().lowercase()]
        if (account == null || !MessageDigest.isEqual(hash(password, account.salt), account.hash)) {
            throw badRequest("The email or the password is wrong")
        }
        return account
    }

    private fun verifyPassword(account: Account, password: String) {
        if (!MessageDigest.isEqual(hash(password, account.salt), account.hash)) throw badRequest("The password is wrong")
    }

    private fun setPassword(account: Account, password: String) {
        if (password.length !in 8..64) throw badRequest("The password must have 8 to 64 characters")
        account.salt = ByteArray(16).also(random::nextBytes)
        account.hash = hash(password, account.salt)
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 60_000, 256)).encoded

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun uuid(value: String): String =
        runCatching { UUID.fromString(value.trim()).toString() }.getOrElse { throw badRequest("The request id is not valid") }

    private fun now() = System.currentTimeMillis()

    private companion object {
        const val RESET_CODE_TTL_MS = 15 * 60 * 1000L
    }
}

internal fun badRequest(message: String) = ApiError(HttpStatusCode.BadRequest, message)

internal fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

internal fun JsonObject.required(key: String): String =
    text(key)?.takeIf(String::isNotBlank) ?: throw badRequest("$key is required")

internal fun JsonObject.flag(key: String): Boolean? = (get(key) as? JsonPrimitive)?.booleanOrNull
