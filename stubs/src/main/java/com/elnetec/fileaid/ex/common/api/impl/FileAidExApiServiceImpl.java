// Stand-in for the File-AID API (com.elnetec.fileaid): the service. Its licence check (CES) always refuses, so no
// environment is ever licensed and no specification is ever run; what would configure a run is not kept.
package com.elnetec.fileaid.ex.common.api.impl;

import com.elnetec.fileaid.common.api.IFileAidExApiService;
import com.elnetec.fileaid.common.api.assets.EngineCompatibilityType;
import com.elnetec.fileaid.common.api.assets.IRepository;
import com.elnetec.fileaid.common.api.assets.ISpecification;
import com.elnetec.fileaid.common.api.assets.SpecificationType;
import com.elnetec.fileaid.common.api.environment.IFileAidExApiEnvironment;
import com.elnetec.fileaid.common.api.exceptions.FileAidEnvironmentValidationException;
import com.elnetec.fileaid.common.api.exceptions.FileAidException;
import com.elnetec.fileaid.common.api.exceptions.FileAidExecutionException;
import com.elnetec.fileaid.common.api.execution.IExecSvrExecutionContext;
import com.elnetec.fileaid.common.api.execution.IExecutionContext;
import com.elnetec.fileaid.common.api.execution.IExecutionProvider;
import com.elnetec.fileaid.common.api.execution.IRdxExecutionContext;
import com.elnetec.fileaid.common.api.execution.events.IExecutionEventHandler;
import com.elnetec.fileaid.ex.common.api.impl.assets.ExecutionHost;

import java.util.List;

public final class FileAidExApiServiceImpl implements IFileAidExApiService, IExecutionProvider
{
    private static final FileAidExApiServiceImpl INSTANCE = new FileAidExApiServiceImpl();

    public static IFileAidExApiService getInstance()
    {
        return INSTANCE;
    }

    @Override
    public IExecutionProvider getExecutionProvider()
    {
        return this;
    }

    @Override
    public IFileAidExApiEnvironment createApiEnvironment()
    {
        return new Environment();
    }

    @Override
    public void setApiEnvironment(IFileAidExApiEnvironment environment)
    {
    }

    @Override
    public ISpecification createSpecificationObject(String name, SpecificationType type, EngineCompatibilityType engine)
    {
        return new Asset(name);
    }

    @Override
    public IRepository createRepositoryObject(String name)
    {
        return new Asset(name);
    }

    @Override
    public IExecutionContext createExecutionContext(EngineCompatibilityType engine)
    {
        return new Context();
    }

    @Override
    public void execute(ISpecification specification, IRepository repository, IExecutionContext context) throws FileAidException
    {
        throw new FileAidExecutionException("No File-AID licence was granted; specification " + specification + " of repository "
                + repository + " was not run");
    }

    private static final class Environment implements IFileAidExApiEnvironment
    {
        @Override
        public void setCesPreferences(String cesUrl) throws FileAidEnvironmentValidationException
        {
            throw new FileAidEnvironmentValidationException("The licence server " + cesUrl + " granted no File-AID licence");
        }

        @Override
        public void setCesPreferences(String cesUrl, boolean cloud, String customerId, String siteId)
                throws FileAidEnvironmentValidationException
        {
            throw new FileAidEnvironmentValidationException("The licence server " + cesUrl + " granted no File-AID licence to customer "
                    + customerId + ", site " + siteId);
        }

        @Override
        public void setManagerConnection(String host, int port)
        {
        }

        @Override
        public void setWorkingDirectory(String directory)
        {
        }

        @Override
        public void setCredentials(String userId, String password)
        {
        }
    }

    private static final class Asset implements ISpecification, IRepository
    {
        private final String name;

        Asset(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    private static final class Context implements IRdxExecutionContext, IExecSvrExecutionContext
    {
        @Override
        public void setExecutionEngine(ExecutionHost host)
        {
        }

        @Override
        public void addExecutionEventHandler(IExecutionEventHandler handler)
        {
        }

        @Override
        public void setJCLJobCard(List<String> jobCard)
        {
        }

        @Override
        public void setDSNHighLevelQualifier(String qualifier)
        {
        }
    }
}
