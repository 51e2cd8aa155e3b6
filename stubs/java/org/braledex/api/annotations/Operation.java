/* Stand-in for the API descriptor library's annotation Operation: describes one operation (descriptive data only). */
package org.braledex.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Operation {
    String description() default "";
    ApiError[] errors() default {};
}
