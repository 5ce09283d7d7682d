/*
 * Checks an access token through UserRepository.verifyToken and returns its Either unchanged. The
 * success side is typed Any, so the success value has no model type.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import javax.inject.Inject

class VerifyTokenInfoUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<Any, VerifyTokenInfoUseCase.Params>() {

    override suspend fun run(params: Params): Either<Failure, Any> {
        return userRepository.verifyToken(params.accessToken)
    }

    data class Params(val accessToken: String)
}
