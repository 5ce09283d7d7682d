/*
 * Asks for a management TokenInfo by handing a token, PIN and adult id from Params to
 * UserRepository.getManagementToken, then returns that Either of Failure or TokenInfo unchanged.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.authentication.model.TokenInfo
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import javax.inject.Inject

class GetManagementTokenUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<TokenInfo, GetManagementTokenUseCase.Params>() {

    override suspend fun run(params: Params): Either<Failure, TokenInfo> {
        // All three arguments are Strings, so their order must match the repository's parameters;
        // a swapped pair would still compile.
        return userRepository.getManagementToken(params.token, params.pin, params.adultId)
    }

    var token: TokenInfo
    init {
        token = TokenInfo.empty()
    }
    data class Params(val token: String, val pin: String, val adultId: String)
}
