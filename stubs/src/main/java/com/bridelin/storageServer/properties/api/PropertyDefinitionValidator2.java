/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

/**
 * Checks values of a property definition. The store instantiates an implementation by class name
 * (public no-arg constructor) and calls validate for each value added or set (each element of a
 * multi-valued one).
 */
public interface PropertyDefinitionValidator2 {
    /** Throws PropertyException when p_value is not allowed. */
    void validate(PropertyDefinition p_def, Object p_value);
}
