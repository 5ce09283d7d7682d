package ch.brironex.tv.domain.functional

/**
 * A result that is either a Left (by convention the failure) or a Right (the success value).
 */
sealed class Either<out L, out R> {
    data class Left<out L>(val a: L) : Either<L, Nothing>()
    data class Right<out R>(val b: R) : Either<Nothing, R>()

    // Exactly one of the two functions runs, and its result is returned.
    fun either(fnL: (L) -> Any, fnR: (R) -> Any): Any =
        when (this) {
            is Left -> fnL(a)
            is Right -> fnR(b)
        }
}
