/**
 * Makes NonNull the default annotation for this observation package.
 */
@DefaultAnnotation(NonNull.class)
package com.bridelin.jcr.spi.observation;

import com.bridelin.jcr.annotations.DefaultAnnotation;
import com.bridelin.jcr.annotations.NonNull;
