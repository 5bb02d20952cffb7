package com.elnetec.xatester.xaunit.data;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a Mockup selection rule for a certain mockup
 * For example with an ID reference to a companion mockup what rules decide in which cases this companion mockup should be used
 */
public class MockupSelectionRule
{

    private String mockupId;
    private boolean defaultMockup;
    private String  moduleName;

    /**
     * No argument is checked; mockupId and moduleName may be null.
     */
    public MockupSelectionRule(String mockupId, String moduleName, boolean defaultMockup)
    {
        this.mockupId = mockupId;
        this.defaultMockup = defaultMockup;
        this.moduleName = moduleName;
    }

    /**
     * Starts as an empty mutable list; getFieldRules returns it directly, so callers' changes
     * affect this rule.
     */
    private List<FieldRule> fieldRules = new ArrayList<>();

    public String getMockupId()
    {
        return mockupId;
    }

    public void setMockupId(String mockupId)
    {
        this.mockupId = mockupId;
    }

    public List<FieldRule> getFieldRules()
    {
        return fieldRules;
    }

    public void setFieldRules(List<FieldRule> fieldRules)
    {
        // Stores the caller's list itself, so null is accepted and later changes to that list show
        // through here.
        this.fieldRules = fieldRules;
    }

    public boolean isDefaultMockup()
    {
        return defaultMockup;
    }

    public void setDefaultMockup(boolean defaultMockup)
    {
        this.defaultMockup = defaultMockup;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

}
