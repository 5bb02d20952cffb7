// Stand-in for the File-AID API (com.elnetec.fileaid): makes execution contexts and runs a specification.
package com.elnetec.fileaid.common.api.execution;

import com.elnetec.fileaid.common.api.assets.EngineCompatibilityType;
import com.elnetec.fileaid.common.api.assets.IRepository;
import com.elnetec.fileaid.common.api.assets.ISpecification;
import com.elnetec.fileaid.common.api.exceptions.FileAidException;

public interface IExecutionProvider
{
    IExecutionContext createExecutionContext(EngineCompatibilityType engine);

    void execute(ISpecification specification, IRepository repository, IExecutionContext context) throws FileAidException;
}
