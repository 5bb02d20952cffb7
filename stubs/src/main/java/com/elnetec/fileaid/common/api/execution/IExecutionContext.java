// Stand-in for the File-AID API (com.elnetec.fileaid): where and for whom a specification runs.
package com.elnetec.fileaid.common.api.execution;

import com.elnetec.fileaid.common.api.execution.events.IExecutionEventHandler;
import com.elnetec.fileaid.ex.common.api.impl.assets.ExecutionHost;

public interface IExecutionContext
{
    void setExecutionEngine(ExecutionHost host);

    void addExecutionEventHandler(IExecutionEventHandler handler);
}
