/*
 * Stand-in for the pre-release Dagger 2 API that the bundled com.norvavo.android SDK uses under the
 * ext.dagger package (no registry serves it): injects the fields of an instance.
 */
package ext.dagger;

public interface MembersInjector<T> {
    void injectMembers(T instance);
}
