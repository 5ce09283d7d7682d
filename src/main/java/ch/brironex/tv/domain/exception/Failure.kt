package ch.brironex.tv.domain.exception

import retrofit2.Response

/**
 * The failures a use case can return. Features with failures of their own extend FeatureFailure.
 */
sealed class Failure {
    class NetworkConnection : Failure()

    /**
     * A non-2xx response is kept so callers can read its status and error body. It is null when
     * the call threw before any response arrived.
     */
    class ServerError(val response: Response<*>? = null) : Failure()

    abstract class FeatureFailure : Failure()
}
