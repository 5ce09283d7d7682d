/*
 * Stand-in for the pre-release Dagger 2 API that the bundled com.norvavo.android SDK uses under the
 * ext.dagger package (no registry serves it): a provider that the generated factories implement.
 */
package ext.dagger;

import ext.javax.inject.Provider;

public interface Factory<T> extends Provider<T> {
}
