package com.bridelin.jcr.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p> This annotation is used to annotate method return values. If a method is annotated with this annotation, then
 * both the caller of the method and the method itself can check for null return values. The SpotBugs analysis will not
 * consider code "dead" if it includes a redundant check against null of the result of a method marked with this
 * annotation. It will continue to complain about attempts to dereference the result of this method without checking
 * for <code>null</code>. </p>
 */
@Documented @Target(ElementType.METHOD) @Retention(RetentionPolicy.CLASS) public @interface CheckForNull {
}
