/* Stand-in for the API descriptor library's annotation Delete: marks the method that deletes a resource (descriptive data only). */
package org.braledex.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Delete {
    Operation operationDescription();
}
