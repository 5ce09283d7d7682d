/*
 * Returns the home screen's list of HomeItem by calling HomeItemsRepository.homeItems, needing no
 * input beyond UseCase.None and adding no mapping.
 */
package ch.brironex.tv.domain.interactor

import ch.brironex.tv.core.interactor.UseCase
import ch.brironex.tv.data.home.model.HomeItem
import ch.brironex.tv.domain.repository.HomeItemsRepository
import javax.inject.Inject

class GetHomeItems @Inject constructor(private val homeItemsRepository: HomeItemsRepository) :
    UseCase<List<HomeItem>, UseCase.None>() {
    override suspend fun run(params: None) = homeItemsRepository.homeItems()
}
