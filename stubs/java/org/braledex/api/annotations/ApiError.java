/* Stand-in for the API descriptor library's annotation ApiError: one error an operation may give (descriptive data only). */
package org.braledex.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiError {
    int code();
    String description() default "";
}
