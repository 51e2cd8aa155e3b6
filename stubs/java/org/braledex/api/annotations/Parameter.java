/* Stand-in for the API descriptor library's annotation Parameter: a request parameter (descriptive data only). */
package org.braledex.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    String name();
    String type() default "string";
    String description() default "";
}
