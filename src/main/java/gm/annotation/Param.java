/*
 * Runtime-retained parameter annotation naming a command argument and attaching comment, title and
 * combobox text, each defaulting to an empty string.
 */
package gm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface Param {
    String name() default "";
    String comment() default "";
    String combobox() default "";
    String title() default "";
}
