// Stand-in for the File-AID API (com.elnetec.fileaid): the IDE-side service that fills an execution context from its preferences.
package com.elnetec.fileaid.common.api;

import com.elnetec.fileaid.common.api.execution.IExecutionContext;

public interface IFileAidExUiApiService
{
    void populateExecutionContextFromPreferences(IExecutionContext context);
}
