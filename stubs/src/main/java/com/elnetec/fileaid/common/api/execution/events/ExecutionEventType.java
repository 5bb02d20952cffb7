// Stand-in for the File-AID API (com.elnetec.fileaid): the kinds of execution event.
package com.elnetec.fileaid.common.api.execution.events;

public enum ExecutionEventType
{
    EXECUTION_STARTED, EXECUTION_PERIODIC_UPDATE, EXECUTION_COMPLETED, EXECUTION_COMPLETED_WITH_ERROR,
    EXECUTION_COMPLETED_WITH_WARNING, EXECUTION_STOPPED_BY_USER
}
