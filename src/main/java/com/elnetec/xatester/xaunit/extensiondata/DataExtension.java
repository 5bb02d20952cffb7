package com.elnetec.xatester.xaunit.extensiondata;

import com.elnetec.xatester.xaunit.ast.IComponentType;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an extension data field of a specific category and type
 */
public class DataExtension {
    /**
     * The type of a data field. Predefined types are defined in the list below. Use {@link #CUSTOM} to
     * handle other types, in which case an {@link ICustomExtensionDataType} object needs to be provided.
     *
     */
    public enum DataType {
        STRING, INTEGER, BOOLEAN, LIST, CUSTOM;

        /**
         * Null or empty selects STRING. Names match ignoring case, so "boolean" gives BOOLEAN. Any
         * other text throws IllegalArgumentException.
         */
        public static DataType fromString(String type) {
            if (Strings.isNullOrEmpty(type))
                return STRING;
            for (DataType dataType : DataType.values()) {
                if (dataType.name().equalsIgnoreCase(type))
                    return dataType;
            }
            throw new IllegalArgumentException("The type " + type + " is not known");
        }
    }

    public enum ExtensionType {
        RUNTIMEPARAMETER, // This is a runtime parameter
        SOURCEPARAMETER, // This is a source code parameter
        CONTEXT, // This is a parameter that applies more globally
        TEST, // This is a parameter that applies to a single test case
        GENERAL; // This is a general parameter
    }

    public static class Option {
        private String label;
        private String value;

        public Option() {
        }

        public Option(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "Option(label:" + label + " value:" + value + ")";
        }
    }

    public static class Builder {
        private String categoryId;
        private String id;
        private String key;
        private String label;
        private Optional<String> defaultValue = Optional.absent();
        private boolean required;
        private boolean systemExtension;
        /**
         * Unlike the other optional fields, this starts as null rather than absent. A built
         * extension returns null from getDescription unless setDescription was called.
         */
        private Optional<String> description;
        private DataType type;
        private ExtensionType extensionType;
        private Optional<HostRequestMessage.RuntimeType> runtimeType = Optional.absent();
        private Optional<IComponentType> componentType = Optional.absent();
        private final List<Option> options = new ArrayList<>();

        public Builder setComponentType(IComponentType componentType) {
            // A null argument becomes absent.
            this.componentType = Optional.fromNullable(componentType);
            return this;
        }

        public Builder setCategoryId(String categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public Builder setDefaultValue(String defaultValue) {
            // Optional.of throws NullPointerException on null, so pass null only through the
            // fields that use fromNullable.
            this.defaultValue = Optional.of(defaultValue);
            return this;
        }

        public Builder setRuntimeType(HostRequestMessage.RuntimeType runtimeType) {
            this.runtimeType = Optional.fromNullable(runtimeType);
            return this;
        }

        /**
         * The given Optional is stored as is, so it must not itself be null for getRuntimeType
         * callers.
         */
        public Builder setRuntimeType(Optional<HostRequestMessage.RuntimeType> runtimeType) {
            this.runtimeType = runtimeType;
            return this;
        }

        public Builder setExtensionType(ExtensionType extensionType) {
            this.extensionType = extensionType;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }

        /**
         * Options keep insertion order, and duplicate labels or values are allowed.
         */
        public Builder addOption(String label, String value) {
            options.add(new Option(label, value));
            return this;
        }

        public Builder setSystemExtension(boolean systemExtension) {
            this.systemExtension = systemExtension;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = Optional.of(description);
            return this;
        }

        public Builder setType(DataType type) {
            this.type = type;
            return this;
        }

        /**
         * Nothing is validated here. Fields never set stay null, or false for the flags.
         */
        public DataExtension build() {
            return new DataExtension(this);
        }

    }

    private final String categoryId;
    private final String id;
    private final String key;
    private final String label;
    private final List<Option> options = new ArrayList<>();
    private final boolean required;
    private final boolean systemExtension;
    private final Optional<String> description;
    private final DataType type;
    /**
     * Non-final and set only from the builder. The explicit constructor leaves this null, so such
     * extensions match no non-null extension-type filter.
     */
    private ExtensionType extensionType;

    private final Optional<HostRequestMessage.RuntimeType> runtimeType;
    /**
     * Null, not absent, when the explicit constructor is used.
     */
    private Optional<IComponentType> componentType;
    private final Optional<String> defaultValue;

    private final ICustomExtensionDataType customType;

    /**
     * Constructs a data extension field with the given id, key, label, optional description,
     * information about it being required and type
     *
     * @param id
     *            The id of the data
     * @param key
     *            The key of the data used to identify it
     * @param label
     *            The label be displayed in the UI
     * @param description
     *            An optional description associated with the field
     * @param required
     *            Whether this field is required
     * @param type
     *            The type of the field from {@link DataType}
     * @param customType
     *            In case the type is a custom type, an implementation of {@link ICustomExtensionDataType}
     * @param categoryId
     *            The ID of the category the data extension is assigned to
     * @param defaultValue
     *            A default value to be used for the data extension
     * @param runtimeType
     *            An optional runtime type that is associated with the extension
     */
    public DataExtension(String id, String key, String label, Optional<String> description, boolean required,
            DataType type, ICustomExtensionDataType customType, String categoryId, Optional<String> defaultValue,
            Optional<HostRequestMessage.RuntimeType> runtimeType) {
        // This path always gives a non-system extension with no options. Extension type and
        // component type stay null.
        super();
        this.systemExtension = false;
        this.id = id;
        this.key = key;
        this.label = label;
        this.description = description;
        this.required = required;
        this.type = type;
        this.customType = customType;
        this.categoryId = categoryId;
        this.defaultValue = defaultValue;
        this.runtimeType = runtimeType;
    }

    public DataExtension(Builder builder) {
        this.id = builder.id;
        this.key = builder.key;
        this.label = builder.label;
        this.description = builder.description;
        this.required = builder.required;
        this.type = builder.type;
        this.extensionType = builder.extensionType;
        // A builder-built extension never has a custom type, so getDefaultValue(platformId) always
        // returns the builder's default.
        this.customType = null;
        // Copied into this instance's own list, so later addOption calls on the builder do not
        // affect it.
        options.addAll(builder.options);
        this.categoryId = builder.categoryId;
        this.systemExtension = builder.systemExtension;
        this.defaultValue = builder.defaultValue;
        runtimeType = builder.runtimeType;
        componentType = builder.componentType;
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public Optional<String> getDescription() {
        return description;
    }

    public Optional<HostRequestMessage.RuntimeType> getRuntimeType() {
        return runtimeType;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isSystemExtension() {
        return systemExtension;
    }

    public DataType getType() {
        return type;
    }

    public ICustomExtensionDataType getCustomType() {
        return customType;
    }

    /**
     * A custom type overrides the stored default and may give a different value per platform.
     * Without one, platformId is ignored.
     */
    public Optional<String> getDefaultValue(String platformId) {
        if (customType != null)
            return customType.getDefaultValue(platformId);
        return defaultValue;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this extension.
     */
    public List<Option> getOptions() {
        return options;
    }

    public ExtensionType getExtensionType() {
        return extensionType;
    }

    public Optional<String> getDefaultValue() {
        return defaultValue;
    }

    public Optional<IComponentType> getComponentType() {
        return componentType;
    }

}
