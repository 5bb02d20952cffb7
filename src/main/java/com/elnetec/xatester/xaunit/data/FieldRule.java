/*
 * Mutable field rule holding a data path, a comparison value and an operator, set by constructor
 * or setters and read through the IFieldRule getters.
 */
package com.elnetec.xatester.xaunit.data;

import com.google.common.base.Strings;

public class FieldRule implements IFieldRule {

    private String dataPath;
    private String value;
    private OperatorType operator;

    public FieldRule(String datatPath, String value, OperatorType operator) {
        this.dataPath = datatPath;
        this.value = value;
        this.operator = operator;
    }

    @Override
	public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    /**
     * A null value reads back as an empty string; the field itself keeps null.
     */
    @Override
	public String getValue() {
        return Strings.nullToEmpty(value);
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
	public OperatorType getOperator() {
        return operator;
    }

    public void setOperator(OperatorType operator) {
        this.operator = operator;
    }

}
