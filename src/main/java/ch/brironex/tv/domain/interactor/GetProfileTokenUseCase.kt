/*
 * Requests a TokenInfo for one profile by forwarding an existing token and a profile id to
 * UserRepository.getProfileToken, returning its Either of Failure or TokenInfo as is.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import javax.inject.Inject

class GetProfileTokenUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<TokenInfo, GetProfileTokenUseCase.Params>() {

    override suspend fun run(params: Params): Either<Failure, TokenInfo> {
        return userRepository.getProfileToken(params.token, params.profileId)
    }

    /**
     * Public mutable field that starts as TokenInfo.empty(); run never reads it, so the result
     * depends only on Params.
     */
    var token: TokenInfo
    init {
        token = TokenInfo.empty()
    }
    data class Params(val token: String, val profileId: String)
}
