/*
 * Runs the GetHomeItems, GetMovies and GetMovieDetails use cases against the server started by
 * SsoServer. The repositories are wired by hand from CoreModule and the Dagger-generated
 * factories, in the way the generated component would wire them. setUp starts the server first and
 * builds the providers, and tearDown closes the server after each test. Each test invokes a use
 * case through UseCaseRunner and unwraps its Either. Success must give the server's data, an
 * unknown movie id a ServerError holding the HTTP response, and no active network a
 * NetworkConnection failure.
 */
package ch.brironex.tv.domain.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ch.brironex.tv.domain.interactor.UseCaseRunner.left;
import static ch.brironex.tv.domain.interactor.UseCaseRunner.right;
import static ch.brironex.tv.domain.interactor.UseCaseRunner.run;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import ch.brironex.tv.core.di.CoreModule;
import ch.brironex.tv.core.di.CoreModule_ProvideHomeItemsRepositoryFactory;
import ch.brironex.tv.core.di.CoreModule_ProvideMoviesRepositoryFactory;
import ch.brironex.tv.core.di.CoreModule_ProvideRetrofitFactory;
import ch.brironex.tv.core.interactor.UseCase;
import ch.brironex.tv.data.home.model.HomeItem;
import ch.brironex.tv.data.home.model.HomeItemsService_Factory;
import ch.brironex.tv.data.movies.Movie;
import ch.brironex.tv.data.movies.MovieDetails;
import ch.brironex.tv.data.movies.MoviesService_Factory;
import ch.brironex.tv.domain.NetworkHandler;
import ch.brironex.tv.domain.NetworkHandler_Factory;
import ch.brironex.tv.domain.exception.Failure;
import ch.brironex.tv.domain.repository.HomeItemsRepository;
import ch.brironex.tv.domain.repository.HomeItemsRepository_Network_Factory;
import ch.brironex.tv.domain.repository.MoviesRepository;
import ch.brironex.tv.domain.repository.MoviesRepository_Network_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import java.util.List;

import javax.inject.Provider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit2.Retrofit;
import stubs.sso.SsoServer;
import stubs.sso.SsoStandIn;

/**
 * The home and movie use cases, wired from CoreModule and the generated factories as Dagger wires
 * them, against the server of the Retrofit base URL (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogueUseCasesTest {

    /**
     * The server for the current test: opened in setUp and closed in tearDown so each test gets
     * its own.
     */
    private SsoStandIn server;
    /**
     * Wrapped in DoubleCheck, so every use case made from it within one test shares a single
     * repository instance.
     */
    private Provider<MoviesRepository> moviesRepository;
    private Provider<HomeItemsRepository> homeItemsRepository;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        server = SsoServer.start(application);
        CoreModule coreModule = new CoreModule(application);
        // InstanceFactory hands out the Robolectric application as the Context that NetworkHandler
        // is built with.
        Provider<Context> context = InstanceFactory.<Context>create(application);
        // DoubleCheck scopes this provider and the Retrofit one, so both repositories share one
        // NetworkHandler and one Retrofit instance.
        Provider<NetworkHandler> networkHandler = DoubleCheck.provider(NetworkHandler_Factory.create(context));
        Provider<Retrofit> retrofit = DoubleCheck.provider(CoreModule_ProvideRetrofitFactory.create(coreModule));
        // CoreModule's factory receives the Network repository's factory and produces the
        // MoviesRepository the use cases see; the home items line below follows the same pattern.
        moviesRepository = DoubleCheck.provider(CoreModule_ProvideMoviesRepositoryFactory.create(coreModule,
                MoviesRepository_Network_Factory.create(networkHandler, MoviesService_Factory.create(retrofit))));
        homeItemsRepository = DoubleCheck.provider(CoreModule_ProvideHomeItemsRepositoryFactory.create(coreModule,
                HomeItemsRepository_Network_Factory.create(networkHandler, HomeItemsService_Factory.create(retrofit))));
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void homeItemsComeFromTheServer() {
        // UseCase.None is passed as the parameter; right() fails the test unless the Either is a
        // Right, and returns its value cast to the list type.
        List<HomeItem> items = UseCaseRunner.<List<HomeItem>>right(run(GetHomeItems_Factory.create(homeItemsRepository).get(), new UseCase.None()));
        assertEquals(3, items.size());
        assertEquals("Live TV", items.get(0).getTitle());
    }

    @Test
    public void moviesComeFromTheServer() {
        List<Movie> movies = UseCaseRunner.<List<Movie>>right(run(GetMovies_Factory.create(moviesRepository).get(), new UseCase.None()));
        assertEquals(3, movies.size());
        // Checking the second movie's id tests the order of the list as well as its size.
        assertEquals(102, movies.get(1).getId());
    }

    @Test
    public void movieDetailsComeFromTheServer() {
        // The type of right() is inferred here from the assignment target.
        MovieDetails details = right(run(GetMovieDetails_Factory.create(moviesRepository).get(), new GetMovieDetails.Params(103)));
        assertEquals("Paper Orchard", details.getTitle());
        assertTrue(details.getSummary().startsWith("A printer's apprentice"));
    }

    @Test
    public void unknownMovieIsAServerErrorKeepingItsResponse() {
        // The server answers id 999 with a 404, and the failure carries the Retrofit response, so
        // its status code can be read back.
        Failure failure = left(run(GetMovieDetails_Factory.create(moviesRepository).get(), new GetMovieDetails.Params(999)));
        assertEquals(404, ((Failure.ServerError) failure).getResponse().code());
    }

    @Test
    public void offlineGivesNetworkConnectionFailure() {
        Application application = RuntimeEnvironment.getApplication();
        // Clearing the active network info through Robolectric's shadow makes the device look
        // offline to NetworkHandler.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Failure failure = left(run(GetHomeItems_Factory.create(homeItemsRepository).get(), new UseCase.None()));
        assertTrue(failure instanceof Failure.NetworkConnection);
    }
}
