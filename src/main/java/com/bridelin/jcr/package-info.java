/**
 * Sets NonNull as the package-wide default annotation; members that may be null are marked
 * Nullable or CheckForNull instead.
 */
@DefaultAnnotation(NonNull.class)
package com.bridelin.jcr;

import com.bridelin.jcr.annotations.DefaultAnnotation;
import com.bridelin.jcr.annotations.NonNull;
