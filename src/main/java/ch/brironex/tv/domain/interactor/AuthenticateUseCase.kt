/*
 * Logs in with a username and password by passing Params to UserRepository.subscribeToken, sending
 * login as the username. Its Either is returned unchanged: a TokenInfo on the right or a Failure
 * on the left.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import javax.inject.Inject

class AuthenticateUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<TokenInfo, AuthenticateUseCase.Params>() {

    override suspend fun run(params: Params): Either<Failure, TokenInfo> {
        return userRepository.subscribeToken(params.login, params.password)
    }

    data class Params(val login: String, val password: String)
}
