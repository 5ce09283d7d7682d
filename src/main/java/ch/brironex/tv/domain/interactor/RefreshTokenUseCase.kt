/*
 * Passes a token string to UserRepository.refreshToken and returns its Either of Failure or
 * TokenInfo unchanged, with no caching or retry here.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import javax.inject.Inject

class RefreshTokenUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<TokenInfo, RefreshTokenUseCase.Params>() {

    override suspend fun run(params: Params): Either<Failure, TokenInfo> {
        return userRepository.refreshToken(params.token)
    }

    /**
     * Starts as TokenInfo.empty(); run never reads or updates it, so the refreshed value only
     * comes back through run's result.
     */
    var token: TokenInfo
    init {
        token = TokenInfo.empty()
    }
    data class Params(val token: String)
}
