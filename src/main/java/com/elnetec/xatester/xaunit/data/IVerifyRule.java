/*
 * Labelled rule pairing selection field rules with verify field rules.
 */
package com.elnetec.xatester.xaunit.data;

import java.util.List;

public interface IVerifyRule {

    public List<IFieldRule> getSelectionRules();

    public List<IFieldRule> getVerifyRules();

    String getLabel();

}
