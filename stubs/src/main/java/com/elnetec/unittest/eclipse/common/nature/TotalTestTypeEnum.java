// Stand-in for the unit-test runner: the kinds of files in a unit-test project, each with the project
// folder it lives in and its file extension.
package com.elnetec.unittest.eclipse.common.nature;

import org.eclipse.core.resources.IProject;

public enum TotalTestTypeEnum
{
    SCENARIO("Scenarios", "testscenario"),
    OUTPUT("Output", ""),
    ARCHIVE("Output", "archive"),
    RESULT("Output", "testresult"),
    REPORT("Output", "html"),
    JUNIT("Output", "junit.xml"),
    SONAR("Output", "sonar.xml");

    public final String foldername;
    public final String fileextension;

    TotalTestTypeEnum(String foldername, String fileextension)
    {
        this.foldername = foldername;
        this.fileextension = fileextension;
    }

    /** The folder of this kind of file in the project; the same in every project. */
    public String getTypeFolderName(IProject project)
    {
        return foldername;
    }
}
