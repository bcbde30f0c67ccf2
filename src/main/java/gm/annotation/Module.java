/*
 * Runtime-retained type annotation giving a command class its name, text and role-login flag; its
 * auth level defaults to Auth, whereas Cmd defaults to Inherit.
 */
package gm.annotation;

import gm.AuthLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Module {
    String name() default "";
    AuthLevel authlevel() default AuthLevel.Auth;
    String comment() default "";
    boolean isrolelogin() default false;
    String title() default "";
}
