/* Stand-in for the API descriptor library's annotation CollectionProvider: marks a collection provider whose methods carry @Create, @Read, ... annotations (descriptive data only). */
package org.braledex.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CollectionProvider {
    Handler details();
    Parameter pathParam() default @Parameter(name = "id");
}
