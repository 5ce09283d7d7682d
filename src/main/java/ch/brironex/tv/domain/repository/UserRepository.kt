/*
 * Exposes account, token and profile operations as Either results, so callers get either a Failure
 * or a value and never a thrown exception. The Network implementation first reads
 * NetworkHandler.isConnected and answers Left(Failure.NetworkConnection()) when offline, without
 * building any Call. When online it builds a Retrofit Call from UserService and passes it to the
 * private request helper, along with a body transform and a fallback body. The helper blocks the
 * calling thread on execute(), so callers have to invoke these methods off any thread that must
 * not block. The class keeps no state besides the two injected collaborators.
 */
package ch.brironex.tv.domain.repository

import ch.brironex.tv.data.authentication.UserService
import ch.brironex.tv.data.authentication.model.Profile
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.NetworkHandler
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.functional.Either.Left
import ch.brironex.tv.domain.functional.Either.Right
import javax.inject.Inject
import retrofit2.Call

interface UserRepository {
    fun subscribeToken(username: String, password: String): Either<Failure, TokenInfo>
    fun getProfileToken(token: String, profileId: String): Either<Failure, TokenInfo>
    fun getManagementToken(token: String, pin: String, adultId: String): Either<Failure, TokenInfo>
    fun createProfile(token: String, nickname: String, email: String, mobile: String, pinCode: String, isChildProfile: Boolean, profileProtected: Boolean): Either<Failure, Profile>
    fun getProfiles(token: String): Either<Failure, List<Profile>>
    fun deleteProfile(token: String): Either<Failure, HashMap<String, String>>
    fun getProfile(token: String): Either<Failure, Profile>
    fun logout(token: String): Either<Failure, HashMap<String, String>>
    fun refreshToken(token: String): Either<Failure, TokenInfo>
    fun verifyToken(token: String): Either<Failure, Any>
    fun updateProfile(token: String): Either<Failure, HashMap<String, String>>
    fun resetPin(token: String, profileId: String, notificationType: String): Either<Failure, TokenInfo>

    /**
     * Both collaborators come in through constructor injection, so the network check and the Call
     * source can be replaced by test doubles.
     */
    class Network @Inject constructor(private val networkHandler: NetworkHandler, private val service: UserService) : UserRepository {

        override fun subscribeToken(username: String, password: String): Either<Failure, TokenInfo> {
            return when (networkHandler.isConnected) {
                // Only this method transforms its body: initialize() runs on the parsed TokenInfo,
                // or on TokenInfo.empty() when the body is null. Because the transform runs inside
                // request's try block, anything it throws becomes Left(Failure.ServerError()).
                true -> request(service.subscribeToken(username, password), { it.initialize() }, TokenInfo.empty())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun getProfileToken(token: String, profileId: String): Either<Failure, TokenInfo> {
            return when (networkHandler.isConnected) {
                true -> request(service.getProfileToken(token, profileId), { it }, TokenInfo.empty())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun getManagementToken(token: String, pin: String, adultId: String): Either<Failure, TokenInfo> {
            return when (networkHandler.isConnected) {
                true -> request(service.getManagementToken(token, pin, adultId), { it }, TokenInfo.empty())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun createProfile(accessToken: String, nickname: String, email: String, mobile: String, pinCode: String, isChildProfile: Boolean, profileProtected: Boolean): Either<Failure, Profile> {
            return when (networkHandler.isConnected) {
                // All seven arguments are forwarded to the service in the same order they arrive
                // in.
                true -> request(service.createProfile(accessToken, nickname, email, mobile, pinCode, isChildProfile, profileProtected), { it }, Profile.empty())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun deleteProfile(accessToken: String): Either<Failure, HashMap<String, String>> {
            return when (networkHandler.isConnected) {
                true -> request(service.deleteProfile(accessToken), { it }, hashMapOf())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun getProfile(accessToken: String): Either<Failure, Profile> {
            return when (networkHandler.isConnected) {
                true -> request(service.getProfile(accessToken), { it }, Profile.empty())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun getProfiles(accessToken: String): Either<Failure, List<Profile>> {
            return when (networkHandler.isConnected) {
                // A successful response with no body yields Right of an empty list, which callers
                // cannot tell apart from a user who has no profiles.
                true -> request(service.getProfiles(accessToken), { it }, arrayListOf())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun logout(accessToken: String): Either<Failure, HashMap<String, String>> {
            return when (networkHandler.isConnected) {
                true -> request(service.logout(accessToken), { it }, hashMapOf())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun refreshToken(token: String): Either<Failure, TokenInfo> {
            return when (networkHandler.isConnected) {
                true -> request(service.refreshToken(token), { it }, TokenInfo.empty())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun verifyToken(accessToken: String): Either<Failure, Any> {
            return when (networkHandler.isConnected) {
                // On any successful status the transform ignores the body and returns true, so the
                // false default only fills the T slot. A failing status still becomes Left, which
                // means Right(true) is the only Right this method can give.
                true -> request(service.verifyToken(accessToken), { true }, false)
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun updateProfile(accessToken: String): Either<Failure, HashMap<String, String>> {
            return when (networkHandler.isConnected) {
                true -> request(service.updateProfile(accessToken), { it }, hashMapOf())
                false -> Left(Failure.NetworkConnection())
            }
        }

        override fun resetPin(accessToken: String, profileId: String, notificationType: String): Either<Failure, TokenInfo> {
            return when (networkHandler.isConnected) {
                // Only accessToken and notificationType reach the service call.
                true -> request(service.resetPin(accessToken, notificationType), { it }, TokenInfo.empty())
                false -> Left(Failure.NetworkConnection())
            }
        }

        // Runs the call synchronously; a missing body falls back to the given default.
        private fun <T, R> request(call: Call<T>, transform: (T) -> R, default: T): Either<Failure, R> {
            // Any Throwable is caught, whether execute(), body parsing or transform threw it, so
            // request itself never throws.
            return try {
                val response = call.execute()
                when (response.isSuccessful) {
                    // The fallback is used only when a successful response has a null body, and it
                    // still goes through transform. For example, an empty 2xx reply to
                    // subscribeToken yields Right(TokenInfo.empty().initialize()).
                    true -> Right(transform((response.body() ?: default)))
                    // A non-2xx status keeps the Response inside the Failure, so callers can
                    // inspect its status code or error body.
                    false -> Left(Failure.ServerError(response))
                }
            } catch (exception: Throwable) {
                // This Failure carries no Response, which separates thrown errors such as I/O
                // failures from HTTP error statuses.
                Left(Failure.ServerError())
            }
        }

    }
}
