/* Stand-in for the API descriptor library's annotation Schema: the JSON schema of a resource or action (descriptive data only). */
package org.braledex.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Schema {
    Class<?> fromType() default Void.class;
    String schemaResource() default "";
}
