package com.bridelin.jcr.annotations;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * A DefaultAnnotation specifies a list of annotations that are assumed by default for a package or class.
 * </p>
 *
 * <p>
 * <b>Caveat.</b> Subclasses and overridden methods do <em>not</em> inherit defaults from their superclass or the method
 * they override!
 * </p>
 *
 */
@Documented @Target({ ElementType.TYPE, ElementType.PACKAGE }) @Retention(RetentionPolicy.CLASS) public @interface DefaultAnnotation {
  /**
   * A list of annotations that should be assumed to be the default.
   */
  Class<? extends Annotation>[] value();
}
