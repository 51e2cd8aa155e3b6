/* Stand-in for the API descriptor library's annotation Query: marks the method that queries a collection (descriptive data only). */
package org.braledex.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.braledex.api.enums.QueryType;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Query {
    Operation operationDescription();
    QueryType type();
    String[] queryableFields() default {};
}
