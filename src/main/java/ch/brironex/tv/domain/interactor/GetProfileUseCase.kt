/*
 * Fetches a single Profile for an access token through UserRepository.getProfile, returning its
 * Either of Failure or Profile unchanged.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.authentication.model.Profile
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import javax.inject.Inject

class GetProfileUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<Profile, GetProfileUseCase.Params>() {

    override suspend fun run(params: Params): Either<Failure, Profile> {
        return userRepository.getProfile(params.accessToken)
    }

    /**
     * Starts as TokenInfo.empty() and run never reads it, so callers must supply the access token
     * through Params instead.
     */
    var token: TokenInfo
    init {
        token = TokenInfo.empty()
    }
    data class Params(val accessToken: String)
}
