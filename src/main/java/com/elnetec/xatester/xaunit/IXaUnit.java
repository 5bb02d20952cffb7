package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.AST;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.google.common.base.Optional;

import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * Main representation of an .xaunit file.
 *
 * <p>
 * An .xaunit file might be a Test Scenario, a Validation Scenario, or an unclassified Component Script
 */
public interface IXaUnit
{
    
    /** Describes a kind of .xaunit file */
    public static enum Type
    {
        /** A component script does something like call a web service and does not contain verifications */
        SCRIPT,
        
        /**
         * A result script is appended to Test Scenario to capture the result and save it to a local file
         * <p>
         * Example, returning an output Screen Component
         */
        RESULT,
        
        /** A test scenario does verifications. */
        VALIDATION;
        
        /**
         * Match is exact and case-sensitive against the constant name; any other string, null
         * included, gives absent.
         */
        public static Optional<Type> fromString(final String typeStr)
        {
            for(final Type type : Type.values())
            {
                if(type.name().equals(typeStr))
                    return Optional.of(type);
            }
            return Optional.absent();
        }
    };
    
    IXaUnitOptions getOptions();
    
    ExtensionData getExtensionData();
    
    /**
     * Meta data entries that the component visitors match by name, ignoring case.
     */
    List<MComponentData> getMetaComponentData();
    
    List<MDataContainer> getMDataDefinitions();
    
    /**
     * Absent when no component under test is set.
     */
    Optional<String> getComponentNameUnderTest();
    
    Type getType();
    
    /**
     * Never null; contains 0+ component test scenarios
     * 
     * @return not null
     */
    AST getAST();
    
    /**
     * AST run before the scenario's main AST.
     */
    AST getSetup();
    
    /**
     * AST run after the scenario's main AST.
     */
    AST getTeardown();
    
    /**
     * @return The location of the underlying xaunit file, or <pre>Optional.absent()</pre> if there is no underlying
     *         file
     */
    Optional<IPath> getFilePath();
    
    /**
     * Tags attached to this file.
     */
    List<String> getTags();
    
    String getDescription();
    
    /**
     * Adds one meta component data entry to this unit.
     */
    void addMComponentData(MComponentData componentData);
    
    /**
     * Sets the name returned later by getComponentNameUnderTest.
     */
    void setComponentNameUnderTest(String compName);
}
