/*
 * Models a SpoolFile script element that, when interpreted, reads the text of one spool file of a
 * job through the execution environment and returns a new component holding that text. The file is
 * chosen by step name and DD name. Instances are built only through the nested Builder. The
 * constructor turns empty content into null, so a component exposes a data child and referencable
 * data only once it carries real text. The job id comes from the element or, when it is unset,
 * from the "jobid" entry of the execution cache, and an optional "jobname" entry is passed along
 * too.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementation of first class component '<code>SpoolFile</code>'.
 */
public class SpoolFileComponent extends AbstractXaExecutable implements IXaReferencable
{
	public static final String COMPONENT_ID = "SpoolFile";
	private final String jobId;
	private final String ddName;
	private final String stepName;
	private final boolean asHex;
	
	/**
	 * Null means no spool text has been retrieved yet. An empty string never reaches this field
	 * because the constructor maps it to null.
	 */
	private final String content;
	
	/**
	 * Builder pattern implementation
	 */
	public static class Builder extends AbstractXaExecutableBuilder<SpoolFileComponent, Builder>
	{
		private String jobId;
		private String content;
		private String ddName;
		private String stepName;
		private boolean asHex;

		public Builder setAsHex(boolean asHex)
		{
			this.asHex = asHex;
			return this;
		}
		
		public Builder setJobId(String jobId)
		{
			this.jobId = jobId;
			return this;
		}
		public Builder setDDName(String ddName)
		{
			this.ddName = ddName;
			return this;
		}
		public Builder setContent(String content)
		{
			this.content = content;
			return this;
		}
		public Builder setStepName(String stepName)
		{
			this.stepName = stepName;
			return this;
		}
		
		@Override
		public Builder fromExisting(SpoolFileComponent component)
		{
			// Copies identity and lookup attributes only. interprete supplies the retrieved text
			// right after this call through setContent.
			super.id = component.getId();
			this.jobId = component.getJobId();
			this.ddName = component.getDDName();
			this.stepName = component.getStepName();
			this.description = component.getDescription();		
			
			return this;
		}
		
		@Override
		public SpoolFileComponent build()
		{
			return new SpoolFileComponent(this);
		}
	}

	public static Builder createBuilder()
	{
		return new Builder();
	}
	
	private SpoolFileComponent(Builder builder)
	{
		super(builder.getId());

		this.jobId = builder.jobId;
		// With emptyToNull, a spool file whose text is "" yields an empty child list and absent
		// referencable data, the same as an unexecuted element.
		this.content = Strings.emptyToNull(builder.content);
		this.ddName = builder.ddName;
		this.stepName = builder.stepName;
		this.asHex = builder.asHex;
		
		this.description = builder.getDescription();

	}

	@Override
	public String getLangTypeId()
	{
		return COMPONENT_ID;
	}

	@Override
	public List<? extends IASTNode> getChildren()
	{
		// No content gives an empty list. Otherwise the text is wrapped in exactly one data node,
		// built the same way as in getReferencableData.
		return content == null ? Collections.<IASTNode> emptyList() : Lists.<IASTNode> newArrayList(DataFactory.create(content));
	}

	@Override
	public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException
	{
		ILogger logger = context.getLogger();
		logger.log(COMPONENT_ID, ILogger.Severity.INFO, "Interpreting SpoolFile element");
		
		// Both names are validated before any cache lookup or environment call, so a misconfigured
		// element stops without contacting the environment.
		if (Strings.isNullOrEmpty(stepName))
		{
			throw new ExecutionStoppedException("Step name cannot be empty");
		}
		
		if (Strings.isNullOrEmpty(ddName))
		{
			throw new ExecutionStoppedException("DD name cannot be empty");
		}
		
		if (asHex)
		{
			logger.log(COMPONENT_ID, ILogger.Severity.WARNING, "Spoolfile retrieval as hexed values is not yet supported!!");
		}
		

		//first check if job was set in element, otherwise get from previous Job included job info
		String theJobId = jobId;
		// An element without its own jobId reuses the value stored under "jobid" in the shared
		// execution cache. That entry must exist and hold a value, otherwise execution stops here.
		if (Strings.isNullOrEmpty(jobId))
		{
			//jobid is referencing for example <Run jobid=jobid.REF; to get jobid only
			Optional<IDataContainer> job = context.getExecutionCache().getDataCache("jobid");
			if (!job.isPresent() || !job.get().getValue().isPresent())
			{
				throw new ExecutionStoppedException(
						"The SpoolFile element cannot be executed. No jobid is present in the jobid variable. This probably means that no jobs have executed prior to the SpoolFile element.");
			}
			
			theJobId = job.get().getValue().get();
		}
		
		Optional<IDataContainer> jobnameOpt = context.getExecutionCache().getDataCache("jobname");
		// An absent "jobname" entry becomes an empty string. A present entry is unwrapped directly
		// with get().
		String jobname = jobnameOpt.isPresent() ? jobnameOpt.get().getValue().get() : "";
		logger.log(
				COMPONENT_ID,
				ILogger.Severity.INFO,
				"Interpreting SpoolFile with jobId: ",
				theJobId,
				" jobName",
				jobname,
				" DD name: ",
				ddName,
				" step name: ",
				stepName);
		
		if (!Strings.isNullOrEmpty(ddName))
		{
			try
			{
				// User id, password and certificate come from the context. The certificate is
				// passed as null when the context has none.
				String fileContent = context.getEnvironment().extractSpoolFile(
						context,
						theJobId,
						jobname,
						stepName,
						ddName,
						context.getUserId(),
						context.getPassword(), 
						logger,
						context.getCertificate().orNull());
				logger.log(COMPONENT_ID, ILogger.Severity.LOG, "Content from spool file:", IOUtils.LINE_SEPARATOR, fileContent);
				
				// Returns a fresh component instead of changing this one, so this element stays an
				// unexecuted template that can be interpreted again.
				return createBuilder().fromExisting(this).setContent(fileContent).build();
			}
			catch (Exception e)
			{
				// Any failure from the extraction or the logging is rewrapped with the DD name,
				// step name and job id in the message, and the original exception is kept as
				// cause.
				throw new ExecutionStoppedException(StringUtils.join("Unable to extract the spool file with DD name:", ddName, " from step name:", stepName, " for job ", theJobId, " from the host. ",
						e.getMessage()), e);
			}
		}
		else
		{
			throw new ExecutionStoppedException(
					"The SpoolFile element cannot be executed. The name attribute must not be empty");
		}
	}

	@Override
	public Optional<IDataContainer> getReferencableData()
	{
		// Mirrors getChildren: only a component that carries content offers data to references.
		if (content == null)
			return Optional.absent();

		return Optional.of(DataContainer.create(DataFactory.create(content)));
	}

	public String getContent()
	{
		return content;
	}

	public String getJobId()
	{
		return jobId;
	}
	
	public boolean isAsHex()
	{
		return asHex;
	}
	
	public String getDDName()
	{
		return ddName;
	}
	
	public String getStepName()
	{
		return stepName;
	}
}
