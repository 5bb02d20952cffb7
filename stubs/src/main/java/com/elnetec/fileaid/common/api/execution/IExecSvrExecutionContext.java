// Stand-in for the File-AID API (com.elnetec.fileaid): execution context of the execution-server engine.
package com.elnetec.fileaid.common.api.execution;

public interface IExecSvrExecutionContext extends IExecutionContext
{
}
