/*
 * Asks UserRepository.deleteProfile to delete using only the access token, since no profile id is
 * sent. Its Either is returned unchanged: a map of strings from the reply, or a Failure.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import java.util.HashMap
import javax.inject.Inject

class DeleteProfileUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<HashMap<String, String>, DeleteProfileUseCase.Params>() {

    override suspend fun run(params: Params): Either<Failure, HashMap<String, String>> {
        return userRepository.deleteProfile(params.accessToken)
    }

    data class Params(val accessToken: String)
}
