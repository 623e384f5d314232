@DefaultAnnotation(NonNull.class)
package com.bridelin.jcr.query;

import com.bridelin.jcr.annotations.DefaultAnnotation;
import com.bridelin.jcr.annotations.NonNull;
