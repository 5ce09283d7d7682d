package ch.brironex.tv.core.interactor

import ch.brironex.tv.domain.exception.Failure
import ch.brironex.tv.domain.functional.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class UseCase<out Type, in Params> {

    // Runs the use case on the IO dispatcher and hands the result to onResult on the main thread.
    fun invoke(params: Params, onResult: (Either<Failure, Type>) -> Unit = {}) {
        // async starts run at once on IO. The launch below only awaits the result, so onResult
        // always runs on Main.
        val deferred = GlobalScope.async(Dispatchers.IO) { run(params) }
        GlobalScope.launch(Dispatchers.Main) { onResult(deferred.await()) }
    }

    abstract suspend fun run(params: Params): Either<Failure, Type>

    class None
}
