@DefaultAnnotation(NonNull.class)
package com.bridelin.jcr.query.fulltext;

import com.bridelin.jcr.annotations.DefaultAnnotation;
import com.bridelin.jcr.annotations.NonNull;
