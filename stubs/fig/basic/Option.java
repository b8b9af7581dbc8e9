// Stand-in for the outside library fig (not served by any registry).
package fig.basic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field settable from the command line as -name value (or -group.name value). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Option {
  String gloss() default "";
  boolean required() default false;
  /** "group.field=VALUE": required when that option has that value. */
  String condReq() default "";
}
