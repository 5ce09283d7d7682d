/*
 * Fetches the list of Profile entries for an access token by delegating to
 * UserRepository.getProfiles and returning the Either it yields unchanged.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.authentication.model.Profile
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import javax.inject.Inject

class GetProfilesUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<List<Profile>, GetProfilesUseCase.Params>() {
    override suspend fun run(params: Params): Either<Failure, List<Profile>> {
        return userRepository.getProfiles(params.accessToken)
    }

    /**
     * Set to TokenInfo.empty() at construction; run ignores it, so only Params.accessToken reaches
     * the repository.
     */
    var token: TokenInfo
    init {
        token = TokenInfo.empty()
    }
    data class Params(val accessToken: String)
}
