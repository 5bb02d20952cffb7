// Stand-in for the File-AID API (com.elnetec.fileaid): receives execution events.
package com.elnetec.fileaid.common.api.execution.events;

public interface IExecutionEventHandler
{
    void onEvent(IExecutionEvent event);
}
