// Stand-in for the File-AID API (com.elnetec.fileaid): one status event of a running specification.
package com.elnetec.fileaid.common.api.execution.events;

public interface IExecutionEvent
{
    ExecutionEventType getEventType();

    String getJobId();

    String getJobName();

    String getExecutionId();

    String getMessage();
}
