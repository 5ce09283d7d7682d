/*
 * Creates a profile by passing every Params field to UserRepository.createProfile. Its Either of
 * the new Profile or a Failure is returned unchanged.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.authentication.model.Profile
import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import ch.brironex.tv.domain.repository.UserRepository
import javax.inject.Inject

class CreateProfileUseCase @Inject constructor(private val userRepository: UserRepository) :
    UseCase<Profile, CreateProfileUseCase.Params>() {

    override suspend fun run(params: Params): Either<Failure, Profile> {
        // Arguments are positional and several share a type, so a reordered repository signature
        // would still compile while mixing up values.
        return userRepository.createProfile(params.token, params.nickname, params.email, params.mobile,
            params.pinCode, params.isChildProfile, params.profileProtected)
    }

    data class Params(val token: String, val nickname: String, val email: String, val mobile: String,
                      val pinCode: String, val isChildProfile: Boolean, val profileProtected: Boolean)
}
