package com.elnetec.xatester.xaunit.extensiondata;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Supplies the selectable values and defaults for a custom-typed data extension.
 */
public interface ICustomExtensionDataType {

    /**
     * Should return which possible key options can be for this extension type.
     * @param value
     * @return List of values
     */
    public List<String> getValues(String value);

    /**
     * Should return the default value for a given key.
     * @param key
     * @return Optional&#60;String&#62;
     */
    public Optional<String> getDefaultValue(String key);

}
