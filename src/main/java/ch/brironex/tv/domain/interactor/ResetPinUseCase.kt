/*
 * Passes the token, profile id and notification type to UserRepository.resetPin and returns its
 * Either unchanged, a TokenInfo or a Failure. Nothing is checked or changed here.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import javax.inject.Inject

class ResetPinUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<TokenInfo, ResetPinUseCase.Params>() {

    override suspend fun run(params: Params): Either<Failure, TokenInfo> {
        return userRepository.resetPin(params.token, params.profileId, params.notificationType)
    }

    data class Params(val token: String, val profileId: String, val notificationType: String)
}
