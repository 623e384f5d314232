/**
 * Makes NonNull the default annotation for this package's members through DefaultAnnotation.
 */
@DefaultAnnotation(NonNull.class)
package com.bridelin.jcr.spi;

import com.bridelin.jcr.annotations.DefaultAnnotation;
import com.bridelin.jcr.annotations.NonNull;
