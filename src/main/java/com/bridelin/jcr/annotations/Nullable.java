package com.bridelin.jcr.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>This annotation is used to declare a field, parameter, or local variable
 * as possibly being <code>null</code>. </p>
 *
 */
@Documented @Target({ ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE }) @Retention(RetentionPolicy.CLASS) public @interface Nullable {
}
