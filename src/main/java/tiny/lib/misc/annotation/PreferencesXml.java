package tiny.lib.misc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The name of the preferences xml a screen shows, and the preferences file it writes. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PreferencesXml {
    String value();

    String prefName() default "";

    int prefNameResId() default 0;

    String prefNameResIdName() default "";
}
