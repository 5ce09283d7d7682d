/*
 * Stand-in for the pre-release Dagger 2 API that the bundled com.norvavo.android SDK uses under the
 * ext.dagger package (no registry serves it): the annotation, as its component declares it.
 */
package ext.dagger;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

@Documented
@Retention(RUNTIME)
@Target(TYPE)
public @interface Component {
    Class<?>[] modules() default {};
}
