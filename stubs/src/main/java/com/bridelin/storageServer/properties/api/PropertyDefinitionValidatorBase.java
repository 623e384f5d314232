/* Stand-in for the storage server's API, written from the library's callers. */
package com.bridelin.storageServer.properties.api;

/** Validator with optional value choices and default value; subclasses configure them by overriding. */
public abstract class PropertyDefinitionValidatorBase implements PropertyDefinitionValidator2 {
    protected PropertyDefinitionValidatorBase() {
    }

    /** The allowed values, or null for any. */
    public Object[] getValueChoices() {
        return null;
    }

    /** The default value, or null. */
    public Object getDefaultValue() {
        return null;
    }

    /** Rejects a value that is not among non-null choices (compared by equals or string form). */
    public void validate(PropertyDefinition p_def, Object p_value) {
        Object[] l_choices = getValueChoices();
        if (l_choices == null || p_value == null) {
            return;
        }
        for (Object l_c : l_choices) {
            if (l_c != null && (l_c.equals(p_value) || l_c.toString().equals(p_value.toString()))) {
                return;
            }
        }
        throw new PropertyException("value '" + p_value + "' is not allowed for " + p_def);
    }
}
