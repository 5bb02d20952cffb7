/*
 * Holds one Hiperstation test step: the JCL to submit, where the job runs, which outputs to
 * retrieve, and the texts and return code captured from a run. Instances are built through the
 * nested Builder, and the component class itself has getters but no setters. interprete either
 * returns a simulated report or runs the job through HiperstationComponentInterpreter and returns
 * the component it gives back. It then checks that returned component's return code to decide
 * whether to signal the whole execution to stop. validateReturnCode maps the return code to a
 * verification result, which the factory also reports.
 */
package com.elnetec.xatester.hiperstation;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaVerifyable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.elnetec.xatester.xaunit.extensions.AbstractXaExecutable;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class HiperstationComponent extends AbstractXaExecutable implements IXaExecutable, IXaVerifyable {
	public static final String COMPONENT_ID = "Hiperstation";

    private final String datasetName;
	private final String jclContent;
	/**
	 * These three flags pick which outputs a run fetches. They are carried from the builder and
	 * written out by the factory, and nothing in this class changes them after construction.
	 */
	private JobComponent.JobLocation jobLocation;
	private boolean retrieveCompares;
	private boolean retrieveJournals;
	private boolean retrieveSummaries;
	private final String groupName;
	/**
	 * These are run results carried in from the builder and serialized as CDATA children by the
	 * factory. This class only stores and returns them and never computes them.
	 */
	private String resultReport;
	private String resultJournal;
	private String resultSummary;

	/**
	 * The return code is kept as text and parsed only in validateReturnCode. The job content is
	 * attached to the failing verification results there.
	 */
	private String resultReturnCode;
	private String resultJobContent;

	/**
	 * When this is true and a real run ends with a failing return code, interprete asks the
	 * execution cache to stop the execution now.
	 */
	private final boolean haltExecution;


	/**
	 * The builder's fields mirror the component's fields. retrieveCompares defaults to true, while
	 * journals, summaries and haltExecution default to false, so a bare builder retrieves only
	 * compare logs.
	 */
	public static class Builder extends AbstractXaExecutableBuilder<HiperstationComponent, Builder> {
	    private String datasetName;
		private String jclContent;
		private JobComponent.JobLocation jobLocation;
		private boolean retrieveCompares = true;
		private boolean retrieveJournals = false;
		private boolean retrieveSummaries = false;
		private String groupName;
		private String resultReport;
		private String resultJournal;
		private String resultSummary;
		private String resultJobContent;
		private String resultReturnCode;

		private boolean haltExecution = false;

		/**
		 * Copies every field, including description and id. As a result, fromExisting(c) followed
		 * by setters and build() gives a component that equals c except for the values set
		 * afterwards.
		 */
		@Override
		public Builder fromExisting(final HiperstationComponent component) {
			this.description = component.description;
			this.id = component.getId();
			this.datasetName = component.datasetName;
			this.jclContent = component.jclContent;
			this.jobLocation = component.jobLocation;
			this.resultReport = component.resultReport;
			this.resultJournal = component.resultJournal;
			this.resultSummary = component.resultSummary;
	        this.groupName = component.groupName;
			this.haltExecution = component.haltExecution;
			this.resultReturnCode = component.resultReturnCode;
			this.resultJobContent = component.resultJobContent;
			this.retrieveCompares = component.retrieveCompares;
			this.retrieveJournals = component.retrieveJournals;
			this.retrieveSummaries = component.retrieveSummaries;			
			return this;
		}

		public Builder setResultJobContent(final String resultJobContent) {
			this.resultJobContent = resultJobContent;
			return this;
		}

		public Builder setDatasetName(final String transactionId) {
			this.datasetName = transactionId;
			return(this);
		}

        public Builder setResultReport(String resultReport) {
            this.resultReport = resultReport;
            return(this);
        }
        
        public String getResultReport() {
            return(resultReport);
        }
        
        public String getResultJournal() {
            return(resultJournal);
        }
        
        public String getResultSummary() {
            return(resultSummary);
        }
        
        public Builder setGroupName(final String groupName) {
            this.groupName = groupName;
            return(this);
        }
        
		public Builder setHaltExecution(boolean haltExecution) {		
			this.haltExecution = haltExecution;
			return(this);
		}

		public Builder setJclContent(final String jclContent) {
			this.jclContent = jclContent;
			return this;
		}

		public Builder setJobLocation(final JobComponent.JobLocation jobLocation) {
			this.jobLocation = jobLocation;
			return this;
		}

		public Builder setResultReturnCode(String resultReturnCode) {
			this.resultReturnCode = resultReturnCode;
			return(this);
		}

		public Builder setResultJournal(String resultJournal) {
			this.resultJournal = resultJournal;
			return(this);
		}
		
		public Builder setResultSummary(String resultSummary) {
			this.resultSummary = resultSummary;
			return(this);
		}
		
		public Builder setRetrieveCompares(boolean retrieveCompares) {
			this.retrieveCompares = retrieveCompares;
			return(this);
		}
		
		public Builder setRetrieveJournals(boolean retrieveJournals) {
			this.retrieveJournals = retrieveJournals;
			return(this);
		}
		
		public Builder setRetrieveSummaries(boolean retrieveSummaries) {
			this.retrieveSummaries = retrieveSummaries;
			return(this);
		}
		
		/**
		 * Each call constructs a new component from the builder's current values.
		 */
		@Override
		public HiperstationComponent build() {
			return new HiperstationComponent(this);
		}
	}

	public static Builder createBuilder() {
		return new Builder();
	}

	/**
	 * The id goes to the superclass constructor, and description is assigned to the inherited
	 * field. All other values are copied one to one from the builder.
	 */
	private HiperstationComponent(final Builder builder) {
		super(builder.getId());
		this.description = builder.getDescription();
		this.datasetName = builder.datasetName;
		this.jclContent = builder.jclContent;
		this.jobLocation = builder.jobLocation;
		this.groupName = builder.groupName;
		this.resultReport = builder.resultReport;
		this.resultReturnCode = builder.resultReturnCode;
		this.haltExecution = builder.haltExecution;
		this.resultJobContent = builder.resultJobContent;
		this.resultJournal = builder.resultJournal;
		this.resultSummary = builder.resultSummary;
		this.retrieveCompares = builder.retrieveCompares;
		this.retrieveJournals = builder.retrieveJournals;
		this.retrieveSummaries = builder.retrieveSummaries;
	}

	public String getLangTypeId() {
		return(COMPONENT_ID);
	}

	/**
	 * The fake path needs " fake " with a space on each side in the description. It adds a warning
	 * and returns HiperstationFakeReport's result without any halt check. On the real path, the
	 * return code is checked on the component c returned by execute, not on this one. Setting the
	 * stop flag does not prevent c from being returned.
	 */
	public IXaExecutable interprete(final IExecutionContext context, final IProgressMonitor pmonitor)
	        throws ExecutionStoppedException {
		final ILogger logger = context.getLogger();
		if(!Strings.isNullOrEmpty(this.description) && this.description.contains(" fake ")) {
			context.getExecutionCache().addWarning("Hiperstation Replay was simulated due to decription contained ' fake '");
			return(HiperstationFakeReport.interprete(context, this));
		}
		final HiperstationComponent c = HiperstationComponentInterpreter.execute(context, this, pmonitor);
		if(this.haltExecution && c.validateReturnCode().isPresent()) {
			logger.log(COMPONENT_ID, ILogger.Severity.VERIFY, "Hiperstation script was not successful, now signaling to stop the execution");
			context.getExecutionCache().setStopExecutionNow(Optional.absent());
		}
		return(c);
	}

	/**
	 * A null or empty code gives a "no return code" failure, and that result has no job content
	 * attached. Otherwise the text is parsed as an int, so a non-numeric code throws
	 * NumberFormatException. Codes below 8, including negative ones, pass with absent. For
	 * example, "4" gives absent, "08" parses to 8 and reports differing screens, and "12" reports
	 * a failed test.
	 */
	public Optional<IVerificationResult> validateReturnCode() {
		if(!Strings.isNullOrEmpty(this.resultReturnCode)) {
			final int value = Integer.parseInt(this.resultReturnCode);
			if(value < 8) {
				return(Optional.<IVerificationResult>absent());
			} else if(value == 8) {
				return(Optional.<IVerificationResult>of(new VerificationResult(this, null, null,
				                                                               "One or more actual and expected screens were different",
				                                                               getResultJobContent(),
				                                                               IVerificationResult.VerifyType.JOBEXIT)));
			} else {
				return(Optional.<IVerificationResult>of(new VerificationResult(this, null, null,
				                                                               "Job return code was > 8 meaning that the test executed with failure",
				                                                               getResultJobContent(),
				                                                               IVerificationResult.VerifyType.JOBEXIT)));
			}
		} else {
			return(Optional.<IVerificationResult>of(new VerificationResult(this, null, null,
			                                                               "No job return code was availble",
			                                                               IVerificationResult.VerifyType.JOBEXIT)));
		}
	}

    public String getDatasetName() {
	    return datasetName;
    }

    public boolean isHaltExecution() {
	    return haltExecution;
    }

    public String getResultReport() {
        return(resultReport);
    }
    
	public String getGroupName() {
		return(groupName);
	}
	
	/**
	 * The component exposes no data to other components and has no children, so it is a leaf node.
	 */
	public Optional<IDataContainer> getReferencableData() {
		return(Optional.<IDataContainer>absent());
	}

	public List<? extends IASTNode> getChildren() {
		return(Collections.<IASTNode>emptyList());
	}

	public String getJclContent() {
		return jclContent;
	}

	public JobComponent.JobLocation getJobLocation() {
		return jobLocation;
	}

	public String getResultReturnCode() {
		return(resultReturnCode);
	}

	public String getResultJobContent() {
		return(resultJobContent);
	}

	public String getResultJournal() {
		return(resultJournal);
	}
	
	public String getResultSummary() {
		return(resultSummary);
	}

	public boolean isRetrieveCompares() {
		return(retrieveCompares);
	}

	public boolean isRetrieveJournals() {
		return(retrieveJournals);
	}
	
	public boolean isRetrieveSummaries() {
		return(retrieveSummaries);
	}
}
