/*
 * Turns the callback-style UseCase API into synchronous calls for tests. run invokes the use case
 * with a callback that stores the Either it receives, then waits through App.await until one
 * arrives. right and left assert which side came back and unwrap it, failing the test with the
 * received value in the message otherwise.
 */
package ch.brironex.tv.domain.interactor;

import static org.junit.Assert.assertTrue;

import ch.brironex.tv.core.interactor.UseCase;
import ch.brironex.tv.domain.exception.Failure;
import ch.brironex.tv.domain.functional.Either;

import com.misadex.vision.testing.App;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/** Test helper: invokes a use case as the app does and waits for its result on the main thread. */
public final class UseCaseRunner {

    private UseCaseRunner() {
    }

    public static <P> Either<?, ?> run(UseCase<?, P> useCase, P params) {
        AtomicReference<Either<?, ?>> result = new AtomicReference<>();
        useCase.invoke(params, either -> {
            result.set(either);
            // A Kotlin function type returning Unit must return Unit.INSTANCE when implemented
            // from Java.
            return Unit.INSTANCE;
        });
        // The callback may arrive later on the main thread, so this polls until the reference has
        // been set before reading it.
        App.await("the use case's result", () -> result.get() != null);
        return result.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T right(Either<?, ?> either) {
        assertTrue("expected a result, got " + either, either instanceof Either.Right);
        return (T) ((Either.Right<?>) either).getB();
    }

    public static Failure left(Either<?, ?> either) {
        assertTrue("expected a failure, got " + either, either instanceof Either.Left);
        return (Failure) ((Either.Left<?>) either).getA();
    }
}
