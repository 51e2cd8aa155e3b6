/* Stand-in for the API descriptor library's annotation Handler: describes a request handler (descriptive data only). */
package org.braledex.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Handler {
    String title() default "";
    String description() default "";
    boolean mvccSupported();
    Schema resourceSchema() default @Schema;
    Parameter[] parameters() default {};
}
