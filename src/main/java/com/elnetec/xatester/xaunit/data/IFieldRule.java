package com.elnetec.xatester.xaunit.data;

public interface IFieldRule {

    /**
     * Returns the value that needs to be to be compared to the data at the data path specified by the field rule with the logical operation specified by
     * getOperator().
     * 
     * @return
     */
    String getValue();

    String getDataPath();

    OperatorType getOperator();

    public static enum OperatorType {
        /**
         * Set of comparisons a field rule can apply between the value and the data.
         */
        GT, LT, EQ, GTE, LTE, NE, BETWEEN, IN, LIKE
    }

}
