/*
 * Forwards an access token to UserRepository.logout and returns its Either, whose success side is
 * a HashMap with String keys and values.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import java.util.HashMap
import javax.inject.Inject

class LogoutUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<HashMap<String, String>, LogoutUseCase.Params>() {
    override suspend fun run(params: Params): Either<Failure, HashMap<String, String>> {
        return userRepository.logout(params.accessToken)
    }

    /**
     * Starts as TokenInfo.empty(); run never reads it, so the logout call uses only
     * Params.accessToken.
     */
    var token: TokenInfo
    init {
        token = TokenInfo.empty()
    }
    data class Params(val accessToken: String)
}
