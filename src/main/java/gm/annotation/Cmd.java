/*
 * Runtime-retained method annotation whose attributes, all with defaults, carry a command's name,
 * auth level, transaction and logging flags, role-login switch and descriptive text.
 */
package gm.annotation;

import gm.AuthLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Cmd {
    String name() default "";
    boolean autoTransaction() default true;
    AuthLevel authlevel() default AuthLevel.Inherit;
    String comment() default "";
    boolean log() default true;
    boolean disablerolelogin() default false;
    String title() default "";
}
