// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks what the script may reach; this stand-in only keeps the marks. */
public @interface Kroll {
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    @interface module {
        String name() default "";
        String id() default "";
    }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
    @interface proxy {
        Class<?> creatableInModule() default Object.class;
    }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface method {
    }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface getProperty {
    }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface setProperty {
    }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
    @interface onAppCreate {
    }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    @interface constant {
    }
}
