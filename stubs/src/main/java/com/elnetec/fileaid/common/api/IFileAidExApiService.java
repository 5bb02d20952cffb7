// Stand-in for the File-AID API (com.elnetec.fileaid): the service that makes API objects and runs specifications.
package com.elnetec.fileaid.common.api;

import com.elnetec.fileaid.common.api.assets.EngineCompatibilityType;
import com.elnetec.fileaid.common.api.assets.IRepository;
import com.elnetec.fileaid.common.api.assets.ISpecification;
import com.elnetec.fileaid.common.api.assets.SpecificationType;
import com.elnetec.fileaid.common.api.environment.IFileAidExApiEnvironment;
import com.elnetec.fileaid.common.api.execution.IExecutionProvider;

public interface IFileAidExApiService
{
    IExecutionProvider getExecutionProvider();

    IFileAidExApiEnvironment createApiEnvironment();

    void setApiEnvironment(IFileAidExApiEnvironment environment);

    ISpecification createSpecificationObject(String name, SpecificationType type, EngineCompatibilityType engine);

    IRepository createRepositoryObject(String name);
}
