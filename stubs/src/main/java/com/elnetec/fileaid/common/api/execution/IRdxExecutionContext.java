// Stand-in for the File-AID API (com.elnetec.fileaid): execution context of the RDX engine (batch job).
package com.elnetec.fileaid.common.api.execution;

import java.util.List;

public interface IRdxExecutionContext extends IExecutionContext
{
    void setJCLJobCard(List<String> jobCard);

    void setDSNHighLevelQualifier(String qualifier);
}
