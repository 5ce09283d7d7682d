/*
 * Stand-in for the pre-release Dagger 2 API that the bundled com.norvavo.android SDK uses under the
 * ext.dagger package (no registry serves it): the provider-method annotation.
 */
package ext.dagger;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

@Documented
@Retention(RUNTIME)
@Target(METHOD)
public @interface Provides {
}
