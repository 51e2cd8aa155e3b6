/* Stand-in for the API descriptor library's annotation Action: marks an action method; the action name is `name`, or the method name when empty (descriptive data only). */
package org.braledex.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {
    Operation operationDescription();
    String name() default "";
}
