/**
 * Marks everything in this package non-null unless annotated otherwise.
 */
@DefaultAnnotation(NonNull.class)
package com.bridelin.jcr.jcr2spi.config;

import com.bridelin.jcr.annotations.DefaultAnnotation;
import com.bridelin.jcr.annotations.NonNull;
