/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a parameter of an API method or a field of an API model: its name or description. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.FIELD })
public @interface ApiParam {
    String value() default "";

    boolean required() default false;
}
