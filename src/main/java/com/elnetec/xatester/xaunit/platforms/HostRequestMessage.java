/*
 * Builds, writes and reads the XML request messages for the host agent. A builder for each request
 * type collects and checks the fields, then passes itself to the private constructor, which copies
 * them into a HostRequestMessage. serialize writes an XATZREQ root whose xatz_request child holds
 * the common user, operation and logging fields, then the elements for that operation. parse walks
 * the same layout back, Base64-decodes the password and feeds the values into the matching
 * builder. JCL references go inline while they have fewer than ten lines and otherwise as a
 * dataset name derived from the job directory, so any later setJobDirectory call must come before
 * serializing or asking for that name.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ast.ISnapshotData;
import com.elnetec.xatester.xaunit.data.CompareRule;
import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.data.SnapshotCopyData;
import com.elnetec.xatester.xaunit.data.SnapshotCopyTablesData;
import com.elnetec.xatester.xaunit.execution.CCLevelType;
import com.elnetec.xatester.xaunit.execution.IContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.execution.Reference;
import com.elnetec.xatester.xaunit.extensions.WriteRemoteFileComponent;
import com.elnetec.xatester.xaunit.platforms.strategies.TTTRunParms;
import com.elnetec.xatester.xaunit.util.CodePageUtil;
import com.elnetec.xatester.xaunit.util.FTPHostClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Most fields are final and fixed by the builder. callbackIp, callbackPort and jobdirectory can
 * still change after construction through the setters further down. The list and set fields are
 * handed out directly by their getters, so callers can change what a later serialize writes.
 */
public class HostRequestMessage implements IHostRequestMessage {
	public static final String VERIFY_RULES_FILE = "XAT_verify1.dat";
	public static final String MOCKUPS_FILE = "XAT_mockups.xml";
	/**
	 * Line count at which createReferences and createPreReferences stop listing lines inline and
	 * point to a dataset instead. isReferencesAsFile and isPreReferencesAsFile use the same
	 * threshold, e.g. 9 lines stay inline and 10 go to a file.
	 */
	private static final int JCL_ROWS_BEFORE_FILE=10;
			
	/**
	 * Agent log levels. serialize writes the name in lower case as the loglevel element, and parse
	 * turns it back with valueOf on the upper-cased text, so any other spelling makes parse throw
	 * IllegalArgumentException.
	 */
	public enum LoglevelType {
		INFO,
		LOG,
		VERBOSE,
		EXTREME;
		
		/**
		 * Maps a logger severity onto the four agent levels. VERBOSE_E becomes EXTREME; INFO, LOG
		 * and VERBOSE keep their names; WARNING, ERROR, COMMENT, VERIFY and any other severity
		 * fall back to INFO.
		 */
		public static LoglevelType fromLogSeverity(ILogger.Severity severity) {
			switch (severity){
				case INFO:
					return INFO;
				case LOG:
					return LOG;
				case VERBOSE:
					return VERBOSE;
				case VERBOSE_E:
					return EXTREME;
				case WARNING:
					return INFO;
				case ERROR:
					return INFO;
				case COMMENT:
					return INFO;
				case VERIFY:
					return INFO;
				default:
					return INFO;
			}
		}
	}
	/**
	 * Call interfaces a module execution can use. ModuleExecuteBuilder stores the chosen name as a
	 * string, except for NONE, which leaves the field unchanged, so callinterface carries whatever
	 * was set before or an empty string.
	 */
	public enum CallInterfaceType {
		CALL, CICS, CICSCALL, CICSLINK, CICSTRNS, BYREF, NONE
	}

	/**
	 * Request operations. The constant name is written verbatim as the operation element and parse
	 * reads it back with valueOf, so an unknown operation text ends in IllegalArgumentException.
	 */
	public enum RequestType {
		TEST, EXECUTE,EXTRACT,LISTCOPY,LISTDIR,COMPARE,COPY,DBRMEXTR,JOBINFO,SPOOLGET,GETVERS,VERIFY,IMPFILE,EXPFILE,DSNINFO,TTTRUNNR,SYSINFO
	}
	
	public static enum RuntimeType {
		BATCH,CICS,CICSMQ,JOB,JOBSUB;
		/**
		 * Case-insensitive lookup by constant name, e.g. "cics" gives CICS. Text that matches no
		 * constant, including null, gives null rather than an exception, so callers compare the
		 * result with == against a constant.
		 */
		public static RuntimeType fromString(String value){
			for(RuntimeType type: RuntimeType.values()){
				if(type.name().equalsIgnoreCase(value)){
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * No namespace is used. Elements created with NAMESPACE and those created without one, such as
	 * sql, verifydsn or the impfile children, are therefore the same to JDOM, and the parse
	 * lookups that pass NAMESPACE still find them.
	 */
	public static final Namespace NAMESPACE = Namespace.NO_NAMESPACE;

	/**
	 * Shared outputter for every serialize call. The compact format writes no indentation, and the
	 * TRIM_FULL_WHITE text mode drops text that is only whitespace while keeping the inner spacing
	 * of other text, such as column-aligned JCL lines.
	 */
	final XMLOutputter outputter = new XMLOutputter(
			Format.getCompactFormat().setTextMode(Format.TextMode.TRIM_FULL_WHITE));

	private final String userId;
	private final String runtime;
	private final String password;
	
	private final String inputFilePath;

	private final String outputFilePath;
	/**
	 * Absent unless a callback address is given. serialize writes callbackip and callbackport only
	 * while it is present, and setCallbackIp can fill it after construction.
	 */
	private Optional<String> callbackIp = Optional.absent();
	/**
	 * -1 means no port. serialize writes an empty callbackport element for any value that is not
	 * positive.
	 */
	private int callbackPort = -1;
	
	private final LoglevelType loglevel;

	private final String mainSource;
	/**
	 * Source libraries other than the main one, written by createSources as source elements after
	 * mainsource.
	 */
	private final List<String> sources = new ArrayList<>();
	private final String mainLoad;
	private final String mainModule;
	/**
	 * Load libraries beyond mainLoad. When mainLoad is empty, createLoads promotes the first entry
	 * to mainload.
	 */
	private final List<String> loads = new ArrayList<>();

	private final List<String> listings = new ArrayList<>();
	private final List<String> sysdebugs = new ArrayList<>();

	/**
	 * Member or component names. The ModuleExecuteBuilder and TTTRunnerBuilder setters keep a
	 * single name here, CopybookExtractBuilder can add several, and a RECORD_OUTPUT build adds a
	 * "*" entry.
	 */
	private final List<String> memberNames = new ArrayList<>();
	private final List<ISnapshotData> snapshotData = new ArrayList<>();
	
	private final List<IReference> references = new ArrayList<>();
	private final List<IReference> preReferences = new ArrayList<>();
	
	/**
	 * A HashSet, so duplicate module names collapse and the order of the mockup elements written
	 * by createMockups is not tied to insertion order.
	 */
	private final Set<String> mockups = new HashSet<>();
	/**
	 * Filled from the builder's set, so it holds each dataset name once, in that set's iteration
	 * order.
	 */
	private final List<String> datasetsToDelete = new ArrayList<>();
	
	private final boolean containsStaticSubmodule;
	private final String cicsApplicationId;
	private final String cicsChannel;
	private final String db2Id;
	private final String db2Plan;
	private final String db2Db;
	private final String callinterface;
	private final boolean rollback;
	private final IContext.DebugType debuggerType;
	private final String ccIp;
	private final int ccPort;
	private final String ccId;
	private final String ccTag;
	private final String ccPath;
	private final CCLevelType ccLevel;

	// job directory
	private String jobdirectory;
	private final String jobId; // job id

	// record data
	private final boolean recordInput;
	
	// Request type, serialized as the 'operation' element
	private final RequestType type;
	private final boolean postSql;
	
	// Spool get parameters
	protected String spoolDsn;
	protected int spoolLrecl;
	/**
	 * Besides SPOOLGET, IMPFILE reuses spoolFirstline as the one-based first record and
	 * spoolLinecount as the maximum record count.
	 */
	protected int spoolFirstline;
	protected int spoolLinecount;

	private final boolean amode24;
	private final boolean copyrepledit;
	private final String jobName;
	private final String mqManager;
	private final String mqQueue;
	
	
	private final String datasetName;
	private final String transid;
	
	private final String codepage;
	private final FTPHostClient.EncodingType encodingType;
	private final String lang;
	
	private final int recordLength;
	private final int blockSize;
	private final String volumnName;
	private final String unitName;
	private final WriteRemoteFileComponent.UnitType unitType;
	private final int primaryAllocation;
	private final int secondaryAllocation;
	private final int directoryBlockCount;
	private final WriteRemoteFileComponent.DatasetType datasetType;
	private final String memberName;
	private final WriteRemoteFileComponent.DispositionType disposition;
	private final String recordFormat;
	
	private final boolean analyzeModule;
	
	private final String systemUserId;
	private final String datasetHlq;
	private final TTTRunParms tttRunParms;
	
	private final String accountInfo;
	private final String datasetHQL;
	
	/**
	 * Copies every builder field. List and set contents go into this message's own collections, so
	 * later builder changes do not reach an already built message, while the element objects
	 * themselves are shared.
	 */
	private HostRequestMessage(RequestBuilder<?> builder) {
		this.callbackIp = builder.callbackIp;
		this.callbackPort = builder.callbackPort;
		
		this.cicsApplicationId = builder.cicsApplicationId;
		this.cicsChannel = builder.cicsChannel;
		
		this.mainLoad = builder.mainLoad;
		this.loads.addAll(builder.compileLoads);
		
		this.listings.addAll(builder.listings);
		this.sysdebugs.addAll(builder.sysdebugs);
		
		this.mainSource = builder.mainSource;
		this.mainModule = builder.mainModule;
		this.sources.addAll(builder.compileSources);

		this.inputFilePath = builder.inputFilePath;
		this.outputFilePath = builder.outputFilePath;
		this.memberNames.addAll(builder.memberNames);
		this.snapshotData.addAll(builder.snapshotData);
		this.references.addAll(builder.references);
		this.preReferences.addAll(builder.preReferences);
		this.mockups.addAll(builder.mockups);
		this.datasetsToDelete.addAll(builder.datasetsToDelete);

		this.password = builder.password;
		this.userId = builder.userId;
		this.type = builder.type;
		
		this.runtime = builder.runtime;
		this.callinterface = builder.callinterface;
		this.db2Id = builder.db2Id;
		this.db2Plan = builder.db2Plan;
		this.db2Db = builder.db2Db;
		this.rollback = builder.rollback;
		this.jobdirectory = builder.jobdirectory;
		
		
		this.debuggerType = builder.debuggerType;
		this.containsStaticSubmodule = builder.containsStaticSubmodule;
		
		this.ccId = builder.ccId;
		this.ccIp = builder.ccIp;
		this.ccPort = builder.ccPort;
		this.ccLevel = builder.ccLevel;
		this.ccPath = builder.ccPath;
		this.ccTag = builder.ccTag;
		
		this.loglevel = builder.loglevel;
		this.jobId = builder.jobId;
	
		this.recordInput = builder.recordInput;
		this.postSql = builder.postSql;

		this.spoolDsn = builder.spoolDsn;
		this.spoolFirstline = builder.spoolFirstline;
		this.spoolLinecount = builder.spoolLinecount;
		this.spoolLrecl = builder.spoolLrecl;
		
		this.amode24=builder.amode24;
		this.copyrepledit=builder.copyrepledit;
		this.jobName = builder.jobName;
		this.mqManager=builder.mqManager;
		this.mqQueue=builder.mqQueue;
		
		
		this.datasetName=builder.datasetName;
		this.transid=builder.transid;
		
		this.codepage = builder.codepage;
		this.encodingType = builder.encodingType;
		this.lang = builder.lang;
		
		this.recordLength = builder.recordLength;
		this.blockSize = builder.blockSize;
		this.volumnName = builder.volumnName;
		this.unitName = builder.unitName;
		this.unitType = builder.unitType;
		this.primaryAllocation = builder.primaryAllocation;
		this.secondaryAllocation = builder.secondaryAllocation;
		this.directoryBlockCount = builder.directoryBlockCount;
		this.datasetType = builder.datasetType;
		this.memberName = builder.memberName;
		this.disposition = builder.disposition;
		this.recordFormat = builder.recordFormat;
		this.analyzeModule = builder.analyzeModule;
				
		
		this.systemUserId = builder.systemUserId;
		this.datasetHlq = builder.datasetHlq;
		
		this.tttRunParms = builder.tttRunParms;
		this.accountInfo = builder.accountInfo;
		this.datasetHQL = builder.datasetHQL;
	}

	/**
	 * Returns the Base64 form of the password bytes in the platform default charset, or the mask
	 * "XXX" when the password is excluded or null. parse decodes with the same default charset, so
	 * a round trip on one platform returns the same text.
	 */
	private String getEncodedPassword(boolean includePassword) {
		if (!includePassword ) { 
			return "XXX";
		}
		if (password==null) return "XXX";
		return Base64.encodeBase64String(password.getBytes());
	}

	/**
	 * Writes any element with the shared compact outputter, for callers that build their own
	 * fragments.
	 */
	public String serialize(Element element) {
		return outputter.outputString(element);
	}
	
	/**
	 * Builds the whole request tree in a fixed order: common fields first, then the optional
	 * account, dataset qualifier and callback fields, then the block for the request type.
	 * includePassword false writes the mask instead of the encoded password.
	 */
	@Override
	public String serialize(boolean includePassword) {
		
		// The root wraps exactly one xatz_request element, which is what parse descends into.
		Element root = new Element("XATZREQ", NAMESPACE);
		
		// Every request carries userid (upper-cased, with null written as empty), xpassword,
		// operation and a fixed runat value of DAY, before any optional element.
		Element req = new Element("xatz_request", NAMESPACE);
		root.addContent(req);
	
			
		// userid not optional
		req.addContent(new Element("userid", NAMESPACE)
				.setText(Strings.nullToEmpty(userId).toUpperCase()))
		.addContent(new Element("xpassword", NAMESPACE).setText(getEncodedPassword(includePassword)))
		.addContent(new Element("operation", NAMESPACE).setText(type.name()))
		.addContent(new Element("runat", NAMESPACE).setText("DAY"));
		
		// Written in lower case, e.g. VERBOSE as verbose; parse upper-cases it again before
		// valueOf.
		if(loglevel!=null) {
			req.addContent(new Element("loglevel", NAMESPACE).setText(loglevel.name().toLowerCase()));
		}
		// accountinfo and datasetHQL appear for any request type when set. parse reads them back
		// for EXECUTE, COMPARE, COPY, VERIFY and IMPFILE.
		if (accountInfo!=null) {
			req.addContent(new Element("accountinfo", NAMESPACE).setText(accountInfo));
		}
		if (datasetHQL!=null) {
			req.addContent(new Element("datasetHQL", NAMESPACE).setText(datasetHQL));
		}
		// The isPresent test inside is then always true, so callbackip carries the address. The
		// port is written as an empty element when it is not positive, e.g. for the default -1.
		if (callbackIp.isPresent()) {
			req.addContent(new Element("callbackip", NAMESPACE).setText((callbackIp.isPresent()?callbackIp.get():"")))
			.addContent(new Element("callbackport", NAMESPACE).setText(callbackPort>0?Integer.toString(callbackPort):""));
		}
		
		// Adds the operation-specific block. An operation without a case below throws
		// IllegalArgumentException at the default.
		switch (type) {
			// TEST sends the execution context and result paths, the CICS application id, the job
			// directory and the runtime. Null strings other than jobdirectory are written as empty
			// text.
			case TEST:
				req.addContent(new Element("inputfilepath", NAMESPACE)
						.setText(Strings.nullToEmpty(inputFilePath)))
				.addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)))
				.addContent(new Element("applid", NAMESPACE).setText(Strings.nullToEmpty(cicsApplicationId)))
				.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory))
				.addContent(new Element("runtime", NAMESPACE)
						.setText(Strings.nullToEmpty(runtime)));
				break;
			case EXECUTE:
				// Add jobname element if specified
				if(!Strings.isNullOrEmpty(jobName)){
				req.addContent(new Element("jobname", NAMESPACE).setText(jobName));
				}
				// Add new job submission part (jobdefinition)
				if(RuntimeType.fromString(runtime)==RuntimeType.JOB){
				// A JOB run sends, besides any jobname, just the runtime and the job JCL as refs.
				// With ten or more JCL lines, refs carries a file attribute naming the REFS
				// dataset instead of the lines, and the break skips every module execution
				// element.
				req.addContent(new Element("runtime", NAMESPACE).setText(this.runtime));
				req.addContent(createReferences(false));
					break;
				}
				// A JOBSUB run names the dataset to submit through inputfilepath, which parse
				// passes to JobSubmitBuilder.setDatasetName.
				if(RuntimeType.fromString(runtime)==RuntimeType.JOBSUB){
					req.addContent(new Element("runtime", NAMESPACE).setText(this.runtime));
					req.addContent(new Element("inputfilepath", NAMESPACE).setText(this.datasetName));
						break;
				}
				
				// Module execution writes the fixed elements even when they are empty, with
				// rollback and amode24 as true or false, and members and loads always follow. The
				// optional elements below appear only when set.
				req.addContent(new Element("inputfilepath", NAMESPACE)
						.setText(Strings.nullToEmpty(inputFilePath)))
				.addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)))
				.addContent(new Element("runtime", NAMESPACE).setText(Strings.nullToEmpty(runtime)))
				.addContent(new Element("callinterface", NAMESPACE).setText(Strings.nullToEmpty(callinterface)))
				.addContent(new Element("applid", NAMESPACE).setText(Strings.nullToEmpty(cicsApplicationId)))
				.addContent(new Element("db2plan", NAMESPACE).setText(Strings.nullToEmpty(db2Plan)))
				.addContent(new Element("db2id", NAMESPACE).setText(Strings.nullToEmpty(db2Id)))
				.addContent(new Element("rollback", NAMESPACE)
						.setText(Boolean.toString(rollback)))
				.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory))
				.addContent(new Element("amode24", NAMESPACE).setText(Boolean.toString(amode24)))
				.addContent(this.createMembers())
				.addContent(this.createLoads());
				// EBCDIC is the builder default and is left implicit here; any other encoding is
				// named.
				if(encodingType!=FTPHostClient.EncodingType.EBCDIC){
					req.addContent(new Element("encoding", NAMESPACE).setText(encodingType.name()));
				}
				if(!Strings.isNullOrEmpty(this.codepage)){
					// The code page name is sent as the number that CodePageUtil.getCodepageNumber
					// returns for it.
					req.addContent(new Element("codepage", NAMESPACE).setText(CodePageUtil.getCodepageNumber(this.codepage)));
				}
				if(!Strings.isNullOrEmpty(this.mainModule)){
					req.addContent(new Element("mainmodule", NAMESPACE).setText(this.mainModule));
				}
				if(!Strings.isNullOrEmpty(this.lang)){
					req.addContent(new Element("lang", NAMESPACE).setText(Strings.nullToEmpty(this.lang)));
				}
				if(!Strings.isNullOrEmpty(this.cicsChannel)){
					req.addContent(new Element("channel", NAMESPACE).setText(Strings.nullToEmpty(this.cicsChannel)));
				}
				if(!Strings.isNullOrEmpty(this.transid)){
					req.addContent(new Element("transid", NAMESPACE).setText(Strings.nullToEmpty(this.transid)));
				}
				// MQ details are sent only as a pair: a manager without a queue, or the reverse,
				// sends neither.
				if(!Strings.isNullOrEmpty(this.mqManager) && !Strings.isNullOrEmpty(this.mqQueue)){
					req.addContent(new Element("mqmgr", NAMESPACE).setText(this.mqManager));
					req.addContent(new Element("mqqueue", NAMESPACE).setText(this.mqQueue));
				}	
				// References and pre-references go inline or as a file attribute by the same
				// ten-line rule.
				if(!references.isEmpty()) {
					req.addContent(this.createReferences(false));	
				}
				if(!preReferences.isEmpty()) {
					req.addContent(this.createPreReferences(false));	
				}
				
				// The mockups and snapshot blocks are omitted when their collections are empty.
				// With no mockups element, parse leaves recordInput and the static flag at false.
				if(!mockups.isEmpty()) {
					req.addContent(this.createMockups());	
				}
				if(!snapshotData.isEmpty()) {
					req.addContent(this.createSnapshot());	
				}

				
				// Debugger or code coverage
				if(debuggerType==IContext.DebugType.DEBUG) {
					// DEBUG adds the debug flag with the coverage host and port. ccport is written
					// as decimal text, 0 when it was never set.
					req.addContent(new Element("debug", NAMESPACE).setText("true"))
					.addContent(new Element("ccip", NAMESPACE).setText(ccIp))
					.addContent(new Element("ccport", NAMESPACE).setText(Integer.toString(ccPort)));
				} else if(debuggerType==IContext.DebugType.CODECOVERAGE) {
					// CODECOVERAGE calls ccLevel.getValue(), so ccLevel must be non-null here; the
					// builder default LINE covers builders that never set it.
					req.addContent(new Element("codecoverage", NAMESPACE).setText("true"))
					.addContent(new Element("ccip", NAMESPACE).setText(ccIp))
					.addContent(new Element("ccport", NAMESPACE).setText(Integer.toString(ccPort)))
					.addContent(new Element("ccid", NAMESPACE).setText(ccId))
					.addContent(new Element("cctag", NAMESPACE).setText(Strings.nullToEmpty(ccTag)))
					.addContent(new Element("cclevel", NAMESPACE).setText(Strings.nullToEmpty(ccLevel.getValue())));
					if(!Strings.isNullOrEmpty(ccPath)) {
						req.addContent(new Element("ccpath", NAMESPACE).setText(ccPath));
					}	
					// Listing and SYSDEBUG libraries are sent in the coverage and record branches,
					// not with DEBUG, and only when present.
					if(!listings.isEmpty()) {
						req.addContent(this.createListings());
					}	
					if(!sysdebugs.isEmpty()) {
						req.addContent(this.createSysDebug());
					}	
				} else 	if(debuggerType==IContext.DebugType.RECORD_OUTPUT) {
					// RECORD_OUTPUT sends the record flag with ccpath and ccid.
					// ModuleExecuteBuilder.build has already added the "*" member for this mode
					// when fewer than two members were set.
					req.addContent(new Element("record", NAMESPACE).setText("true"));
						req.addContent(
								new Element("ccpath", NAMESPACE).setText(ccPath))
								.addContent(new Element("ccid", NAMESPACE).setText(ccId)
								);	
					if(!listings.isEmpty()) {
						req.addContent(this.createListings());
					}	
					if(!sysdebugs.isEmpty()) {
						req.addContent(this.createSysDebug());
					}	
				}
				// Each dataset to delete becomes a dldsn child of one deldsns element.
				if(!datasetsToDelete.isEmpty()){
					Element delEL=new Element("deldsns", HostRequestMessage.NAMESPACE);
					for(String dsn: datasetsToDelete){
						delEL.addContent(
								new Element("dldsn", HostRequestMessage.NAMESPACE).setText(dsn));
					}
					req.addContent(delEL);
				}
				// sql is written only when true. parse reads its text with parseBoolean, so
				// absence and false both give false.
				if(postSql){
					req.addContent(new Element("sql").setText("true"));
				}
				break;
			// EXTRACT sends the source libraries, the copybook names, and the analyzeModule and
			// copyrepledit flags as true or false.
			case EXTRACT:
				req.addContent(this.createSources())
				.addContent(this.createMembers())
				.addContent(new Element("moduleincluded", NAMESPACE).setText(Boolean.toString(this.analyzeModule)))
				.addContent(new Element("copyrepledit", NAMESPACE).setText(Boolean.toString(this.copyrepledit)));
				break;
			// LISTCOPY sends the sources and the single component name kept in memberNames.
			case LISTCOPY:
				req.addContent(this.createSources())
				.addContent(this.createMembers());
				break;
			// LISTDIR sends only the sources block. Its first source element carries the
			// directory, and mainsource is empty unless a main source was set.
			case LISTDIR:
				req.addContent(this.createSources());
				break;
			// COMPARE and COPY write the same three elements. The kind of each snapshot entry is
			// carried by its element name inside snapshot.
			case COMPARE:
				
				req.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory));
				req.addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)));
				if(!snapshotData.isEmpty()) {
					req.addContent(this.createSnapshot());	
				}
				break;
			case COPY:
				req.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory));
				req.addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)));
				if(!snapshotData.isEmpty()) {
					req.addContent(this.createSnapshot());	
				}
				break;
			// jobid is the only element beyond the common ones.
			case JOBINFO:
				req.addContent(new Element("jobid").setText(jobId));
				break;
			// The spool numbers are written as decimal text; SpoolGetBuilder.build has already
			// checked that each is positive.
			case SPOOLGET:
				req.addContent(new Element("spooldsn").setText(spoolDsn));
				req.addContent(new Element("spoollrecl").setText(Integer.toString( spoolLrecl)));
				req.addContent(new Element("spoollinecnt").setText(Integer.toString( spoolLinecount)));
				req.addContent(new Element("spoolfromcnt").setText(Integer.toString( spoolFirstline)));
				break;
			// GETVERS and SYSINFO carry nothing beyond the common elements.
			case GETVERS:
			case SYSINFO:
				break;
			// VERIFY wraps the dataset to check in a verify element; a null name is written as
			// empty text.
			case VERIFY:
				req.addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)));
				req.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory));
				req.addContent(new Element("verify", NAMESPACE)
				.addContent(new Element("verifydsn").setText(Strings.nullToEmpty(datasetName))));
				break;
			// IMPFILE always names the encoding, unlike EXECUTE, which omits EBCDIC.
			case IMPFILE:
				req.addContent(new Element("encoding", NAMESPACE).setText(this.encodingType.name()));
				if(!Strings.isNullOrEmpty(this.codepage)){
					req.addContent(new Element("codepage", NAMESPACE).setText(CodePageUtil.getCodepageNumber(this.codepage)));
				}

				req.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory));
				req.addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)));
				// impdsn holds the dataset without a member. ReadDatasetBuilder.setDatasetName has
				// already split any member off into mainSource, which goes to impmem.
				Element impEl=new Element("impfile");
				req.addContent(impEl);
				impEl.addContent(
						new Element("impdsn")
						.setText(datasetName))
						;
				// impmem is omitted when no member was given.
				if(mainSource!=null) {
					impEl.addContent(
						new Element("impmem")
						.setText(mainSource))
						
					;
					
				}
				// imptpl and impxml carry the input and output paths. impskip is the number of
				// records to skip, one less than the one-based first record, e.g. first record 5
				// gives 4, and parse adds the 1 back.
				impEl.addContent(
						new Element("imptpl")
						.setText(this.inputFilePath))
						
					.addContent(
						new Element("impxml")
						.setText(this.outputFilePath))
						
					.addContent(
							new Element("impmax")
							.setText(Integer.toString(this.spoolLinecount)))
						.addContent(
						new Element("impskip")
						.setText(Integer.toString(this.spoolFirstline-1)))
						
					;
				break;
			// EXPFILE writes the allocation parameters for the target dataset inside an expfile
			// element, which sits in an expfiles wrapper.
			case EXPFILE:
				req.addContent(new Element("encoding", NAMESPACE).setText(this.encodingType.name()));
				if(!Strings.isNullOrEmpty(this.codepage)){
					req.addContent(new Element("codepage", NAMESPACE).setText(CodePageUtil.getCodepageNumber(this.codepage)));
				}
				req.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory));
				req.addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)));
				
				Element expEl=new Element("expfile");
				req.addContent(new Element("expfiles").addContent(expEl));
				
				expEl.addContent(
						new Element("expdsn")
						.setText(datasetName))
					.addContent(
						new Element("expxml")
						.setText(this.outputFilePath))
						
					.addContent(
							new Element("explrl")
							.setText(Integer.toString(this.recordLength)))
							.addContent(
									new Element("expblk")
									.setText(Integer.toString(this.blockSize)))
									;
				// Volume and unit names are optional, whereas recordLength and blockSize above are
				// written even when 0.
				if(!Strings.isNullOrEmpty(this.volumnName)){
					expEl.addContent(new Element("expvol")
					.setText(volumnName));
				}
				
				if(!Strings.isNullOrEmpty(this.unitName)){
					expEl.addContent(new Element("expuni")
					.setText(unitName));
				}
							// unitType must be set before an EXPFILE message is serialized,
							// because its name() is taken here; the same holds for disposition
							// below.
							expEl.addContent(
									new Element("expsun")
									.setText(Strings.nullToEmpty(unitType.name())))
							.addContent(
									new Element("expprm")
									.setText(Integer.toString(this.primaryAllocation)))
									.addContent(
											new Element("expsec")
											.setText(Integer.toString(this.secondaryAllocation)))
				;
				
				// expdir is written only for a non-zero directory block count, and expdty only in
				// that case and when datasetType is not NONE. datasetType can therefore stay null
				// when the count is 0, but must be set otherwise.
				if(directoryBlockCount!=0){
					expEl.addContent(
							new Element("expdir")
							.setText(Integer.toString(this.directoryBlockCount)));
				
					if(datasetType!=WriteRemoteFileComponent.DatasetType.NONE){
						expEl.addContent(
								new Element("expdty")
								.setText(datasetType.name()));
					}
					}
									
							// expmem and exprfm take their strings as set; expdis needs a non-null
							// disposition.
							expEl.addContent(new Element("expmem")
							.setText(this.memberName))
							.addContent(
									new Element("expdis")
									.setText(this.disposition.name()))
									.addContent(
											new Element("exprfm")
											.setText(this.recordFormat))
								
				;
				break;
				// DSNINFO sends only the dataset name, as infdsn.
				case DSNINFO:
					req.addContent(
							new Element("infdsn")
							.setText(this.datasetName))
					;
					break;
				// TTTRUNNR reuses the members, loads and refs builders of EXECUTE. refs follows
				// the ten-line rule, so a long JCL goes out as a REFS dataset name.
				case TTTRUNNR:
					// add the load libraries, members and jcl
					req.addContent(createMembers()).addContent(this.createLoads());
					
					// add the refs
					if (!references.isEmpty()) {
						req.addContent(this.createReferences(false));	
					}
					
					// Add the runner info
					if (tttRunParms != null) {
						// Flags go out as ON or OFF and the repeat count as decimal text. The
						// runner block is skipped when no parameters were set.
						String useStubs = tttRunParms.useStubs ? "ON" : "OFF";
						String numTimesToRepeat = Integer.toString(tttRunParms.repeat);
						String debugTest = tttRunParms.debugTest ? "ON" : "OFF";

						req.addContent(new Element("bininp", NAMESPACE).setText(tttRunParms.bininpFileName))
								.addContent(new Element("binref", NAMESPACE).setText(tttRunParms.binrefFileName))
								.addContent(new Element("binres", NAMESPACE).setText(tttRunParms.binresFileName))
								.addContent(new Element("tttrepeat", NAMESPACE).setText(numTimesToRepeat))
								.addContent(new Element("tttstubs", NAMESPACE).setText(useStubs))
								.addContent(new Element("tttdebug", NAMESPACE).setText(debugTest));
					}
					break;
			// Reached by any operation without a case above; the exception message names the type.
			default:
				throw new IllegalArgumentException("Type not known:"+type);
				}
		// Only the root element is written, so the result is one compact string with no XML
		// declaration.
		return outputter.outputString(root);
	}
	
	/**
	 * Returns the live list, so changes made through it show up in the next serialize.
	 */
	public List<String> getDatasetsToDelete() {
		return datasetsToDelete;
	}
	/**
	 * Writes one child per snapshot entry, named after its type in lower case, e.g. compare, copy
	 * or dbcopy; parseSnapshots turns the name back into the type.
	 */
	private Element createSnapshot() {
		Element membersEl = new Element("snapshot");
		for(ISnapshotData sdata : this.snapshotData) {
			Element element=new Element(sdata.getType().name().toLowerCase(), HostRequestMessage.NAMESPACE);
			switch (sdata.getType()) {
				case COMPARE:
					SnapshotCompareData data=(SnapshotCompareData)sdata;
					// olddsn carries the expected dataset and newdsn the actual one.
					element.addContent(new Element("olddsn").setText(data.getExpectedDataset()))
					.addContent(new Element("newdsn").setText(data.getActualDataset()));
					
					// The compare load library and module are sent only when a module name is set;
					// parseSnapshots uses the same test to pick a constructor.
					if(!Strings.isNullOrEmpty(data.getCompareModuleName())) {
						element.addContent(new Element("compareload").setText(data.getCompareLoadLib()))
						.addContent(new Element("comparemodule").setText(data.getCompareModuleName()));
					}
					
					// Add all options
					Element alloptionsEl = new Element("compareopts");
					element.addContent(alloptionsEl);	
					// Exclude rules are packed into excflds= lines of one-based position,length
					// pairs, each line becoming one compareopt.
					StringBuilder b=new StringBuilder("excflds=");
					for(CompareRule rule:data.getCompareRules()) {
						switch(rule.getType()) {
							 case EXCLUDE:
								// Converts the zero-based inclusive range to a position and a
								// length, e.g. start 4 and end 9 give "5,6".
								String add=(rule.getStart()+1)+","+(rule.getEnd()-rule.getStart()+1);
								// The first pair on a line is appended without a comma and without
								// a length check.
								if(b.length()==("excflds=").length()) {
									b.append(add);
								} else if(b.length()+add.length()<72) {
									// Adding a comma and the pair keeps the line at 72 characters
									// or fewer. For example, a 65-character line takes ",5,6" and
									// grows to 69, but a 69-character line with a 3-character pair
									// starts a new line.
									b.append(",").append(add);
								} else {
									// new line
									Element optionsEl = new Element("compareopt");
									// Flushes the full line and starts the next one with the pair
									// that did not fit.
									optionsEl.setText(b.toString());
									alloptionsEl.addContent(optionsEl);
									b=new StringBuilder("excflds=");
									b.append(add);
								}
							
							break;
								default:
								// Only EXCLUDE rules are written; any other rule type stops
								// serialization with IllegalArgumentException.
								throw new IllegalArgumentException("Support for compare rule type:"+rule.getType() +" is not implemented yest");
						}
					}
					// Writes the last partial line. With no rules, compareopts stays empty.
					if(b.length()>"excflds=".length()) {
						Element optionsEl = new Element("compareopt");
						optionsEl.setText(b.toString());
						alloptionsEl.addContent(optionsEl);
						b=new StringBuilder("excflds=");
					
					}
					// More than eight compareopt lines make serialize throw
					// IllegalArgumentException from Preconditions, so the message string is never
					// produced.
					Preconditions.checkArgument(alloptionsEl.getChildren().size()<=8, "Too many excluded fields. The zOS agent cannot handle more than 8 compareopt elements in the request");	
					break;
				case COPY:
					// COPY entries carry the source and target dataset names.
					SnapshotCopyData data2=(SnapshotCopyData)sdata;
					element.addContent(new Element("copyfrom").setText(data2.getFromDSN()))
					.addContent(new Element("copyto").setText(data2.getToDSN()));
					
					break;
				case DBCOPY:
					// DBCOPY entries carry the table, the target database, and the source and
					// target schemas; parseSnapshots reads the same four elements.
					SnapshotCopyTablesData data4=(SnapshotCopyTablesData)sdata;
					element.addContent(new Element("table").setText(data4.getTable()))
					.addContent(new Element("db2db").setText(data4.getToDatabase()))
					.addContent(new Element("fromschema").setText(data4.getFromSchema()))
					.addContent(new Element("toschema").setText(data4.getToSchema()));
					
					break;
				default:
					// Snapshot types without a case above stop serialization with
					// IllegalArgumentException.
					throw new IllegalArgumentException("The snapshot data type is not supported in the host request message. Type:"+sdata.getType() );
			}
			
			membersEl.addContent(element);	
		}
		
		return membersEl;
	}

	/**
	 * Shortcut that includes the encoded password.
	 */
	@Override
	public String serialize() {
		return serialize(true);
	}

	/**
	 * Writes the optional mocktype R, the static or dynamic state, and one mockup per module name.
	 * parse reads the first two back into recordInput and containsStaticSubmodule.
	 */
	private Element createMockups() {
		Element membersEl = new Element("mockups");
		if (this.recordInput) {
			membersEl.addContent(new Element("mocktype").setText("R"));
		}

		membersEl.addContent(new Element("mockstate", NAMESPACE).setText(
				(this.containsStaticSubmodule ? "static" : "dynamic")));
		// Names come from a HashSet, so their order in the message is not tied to the order they
		// were added.
		for (String mockupName  : this.mockups) {
			Element mochupEl = new Element("mockup", NAMESPACE).addContent(new Element("modulename", NAMESPACE)
					.setText(mockupName));
			membersEl.addContent(mochupEl);
		}
		
		return membersEl;
	}
	
	/**
	 * Flattens every reference's raw JCL into lines; references with null or empty JCL add
	 * nothing.
	 */
	@Override
	public List<String> getReferenceLines() {
		List<String> lines = new ArrayList<>();
		for(IReference reference : references) {
			if(!Strings.isNullOrEmpty(reference.getRawJCL())) {
				// StringUtils.split treats each character of the line separator as a separator and
				// merges adjacent ones, so blank lines are dropped, e.g. "A\n\nB" gives A and B
				// where the separator is \n.
				lines.addAll(Lists.newArrayList(StringUtils.split(reference.getRawJCL() ,IOUtils.LINE_SEPARATOR)));
			}
		}
		return lines;
	}
	/**
	 * Same flattening for the pre-references.
	 */
	@Override
	public List<String> getPreReferenceLines() {
		List<String> lines = new ArrayList<>();
		for(IReference reference : preReferences) {
			if(!Strings.isNullOrEmpty(reference.getRawJCL())) {
				lines.addAll(Lists.newArrayList(StringUtils.split(reference.getRawJCL() ,IOUtils.LINE_SEPARATOR)));
			}
		}
		return lines;
	}
	

	/**
	 * all forces the lines inline whatever their count; every serialize path passes false.
	 */
	public Element createReferences(boolean all) {
		Element refsEl = new Element("refs");

		List<String> lines =this.getReferenceLines();
		// With fewer than ten lines, each becomes a ref element, e.g. 9 lines give 9 refs. At ten
		// or more the lines are left out, and only the dataset name from getReferenceFileName goes
		// into a file attribute.
		if(all || lines.size() <JCL_ROWS_BEFORE_FILE) {
			for(String line : lines) {
				// Trailing blanks are removed from each line; leading blanks are kept.
				refsEl.addContent(new Element("ref", NAMESPACE).setText(StringUtils.stripEnd(line, " ")));
			}
		} else {
			// refer to a file instead
			
			refsEl.setAttribute("file", getReferenceFileName());
		}

		return refsEl;
	}
	/**
	 * Mirrors createReferences for pre-references, naming the PREREFS dataset when there are ten
	 * or more lines.
	 */
	public Element createPreReferences(boolean all) {
		Element refsEl = new Element("prerefs");
		List<String> lines =this.getPreReferenceLines();
		if(all || lines.size() <JCL_ROWS_BEFORE_FILE) {
			for(String line : lines) {
				refsEl.addContent(new Element("preref", NAMESPACE).setText(StringUtils.stripEnd(line, " ")));
			}
		} else {
			// refer to a file instead
			refsEl.setAttribute("file", getPreReferenceFileName());
		}

	
		return refsEl;
	}
	
	/**
	 * Agrees with createReferences(false): true exactly when the lines go to a file rather than
	 * inline.
	 */
	@Override
	public boolean isReferencesAsFile() {
		if( getReferenceLines().size() >=JCL_ROWS_BEFORE_FILE) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Builds the last name segment from the job directory: its last eight characters, upper-cased,
	 * or empty text when no directory is set.
	 */
	private String getDSNameFromJobDir(){
		if(Strings.isNullOrEmpty(this.getJobdirectory())) return "";
		String name=StringUtils.right(this.getJobdirectory(), 8).toUpperCase();
		
		// cannot start with a digit
		if(StringUtils.isNumeric(name.substring(0,1))) {
			// A leading digit gets a prefix A and the final character is dropped to keep eight
			// characters, e.g. 12345678 gives A1234567.
			return "A"+name.substring(0,7);
		} else {
			
			return name; 
		}
	}
	
	/**
	 * Dataset name that refs points to when the JCL goes out as a file.
	 */
	@Override
	public String getReferenceFileName() {
		return getRefName("REFS");
	}
	
	/**
	 * Joins the parts with no separator, so the dots are part of the pieces. With systemUserId
	 * set, the user id moves one qualifier down under it.
	 */
	private String getRefName(String postfix){
		StringBuilder b=new StringBuilder();
		// The high-level qualifier is trimmed and followed by a dot, e.g. " T1 " gives "T1.".
		if(!Strings.isNullOrEmpty(this.datasetHlq)){
			b.append(this.datasetHlq.trim() ).append(".");
		}
		if(Strings.isNullOrEmpty(this.systemUserId)){
			// Example: userId abc and a job directory ending in run00042 give
			// ABC.XAJCL.RUN00042.REFS.
			return StringUtils.join(new String[]{b.toString(),this.userId.toUpperCase(), ".XAJCL.", this.getDSNameFromJobDir(),".", postfix});
		} else {
			// Example: systemUserId sys, userId abc, the same job directory and postfix PREREFS
			// give SYS.XAJCL.ABC.RUN00042.PREREFS.
			return StringUtils.join(new String[]{b.toString(),this.systemUserId.toUpperCase(), ".XAJCL." ,this.userId.toUpperCase(), "." ,this.getDSNameFromJobDir(),".", postfix});
		}
	}

	/**
	 * Name of the PREREFS dataset, built like the REFS name.
	 */
	@Override
	public String getPreReferenceFileName() {
		return getRefName("PREREFS");
	}



	/**
	 * Same ten-line rule as createPreReferences(false).
	 */
	@Override
	public boolean isPreReferencesAsFile() {
		if( getPreReferenceLines().size() >=JCL_ROWS_BEFORE_FILE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each member name is upper-cased, with null written as empty text.
	 */
	private Element createMembers() {
		Element membersEl = new Element("members");
		for (String memberName : memberNames) {
			membersEl.addContent(new Element("membername", NAMESPACE).setText(Strings
					.nullToEmpty(memberName).toUpperCase()));
		}
		return membersEl;
	}

	/**
	 * mainsource is always the first child, empty when unset, followed by one upper-cased source
	 * element per additional library.
	 */
	private Element createSources() {
		Element element = new Element("sources");

		element.addContent(new Element("mainsource", NAMESPACE).setText(Strings
				.nullToEmpty(mainSource).toUpperCase()));
		for (String compileSource : sources) {
			element.addContent(new Element("source", NAMESPACE).setText(Strings
					.nullToEmpty(compileSource).toUpperCase()));
		}
		return element;
	}

	/**
	 * Always writes a mainload element; the three branches decide where its value comes from.
	 */
	private Element createLoads() {

		
		Element element = new Element("loads");
		// An explicit main load library comes first, then every additional one as a load element.
		if (!Strings.isNullOrEmpty(mainLoad)) {
			element.addContent(new Element("mainload", NAMESPACE).setText(Strings
					.nullToEmpty(mainLoad).toUpperCase()));
			for (String compileLoad : loads) {
				element.addContent(new Element("load", NAMESPACE).setText(Strings
						.nullToEmpty(compileLoad).toUpperCase()));
			}
			
		} else if (loads.size() > 0) {
			// Without a main library, the first additional one is promoted. For example, loads X
			// and Y give mainload X and load Y, and parse then restores mainLoad X and loads [Y].
			element.addContent(new Element("mainload", NAMESPACE).setText(loads
					.get(0).toUpperCase()));
			for (int i = 1; i < loads.size(); i++) {
				element.addContent(new Element("load", NAMESPACE).setText(Strings
						.nullToEmpty(loads.get(i)).toUpperCase()));
			}
		} else {
			// No libraries at all give an empty mainload element.
			element.addContent(new Element("mainload", NAMESPACE).setText(Strings
					.nullToEmpty(mainLoad).toUpperCase()));
		}
		return element;
	}

	/**
	 * Listing datasets, upper-cased, as dblstdsn children.
	 */
	private Element createListings() {

		
		Element element = new Element("listings");
		
			for (String compileLoad : listings) {
				element.addContent(new Element("dblstdsn", NAMESPACE).setText(Strings
						.nullToEmpty(compileLoad).toUpperCase()));
			}
		
		return element;
	}
	/**
	 * SYSDEBUG datasets, upper-cased, as dbsysdsn children.
	 */
	private Element createSysDebug() {
		Element element = new Element("sysdebugs");

			for (String compileLoad : sysdebugs) {
				element.addContent(new Element("dbsysdsn", NAMESPACE).setText(Strings
						.nullToEmpty(compileLoad).toUpperCase()));
			}
		
		return element;
	}

	/**
	 * Parse (deserialize) the host request message.
	 */
	public static HostRequestMessage parse(String requestMessage)
			throws JDOMException, IOException {
		// Parses the text, descends into xatz_request, decodes the password and dispatches on the
		// operation to the matching builder, whose build checks apply just as for a new request.
		SAXBuilder b = new SAXBuilder();
		// reject DOCTYPE declarations to prevent external entity resolution
		b.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Entity references are left in place instead of being replaced by their definitions.
		b.setExpandEntities(false);
		Element root = b.build(new StringReader(requestMessage)).getRootElement();
		// The message must have an xatz_request child under the root; every lookup below starts
		// from it.
		root = root.getChild("xatz_request", NAMESPACE);
		// xpassword is sent Base64-encoded; the builders take the plain password.
		Element xpassword = root.getChild("xpassword", NAMESPACE);
		// Decoding in place lets every branch read the plain password with getChildText. A message
		// written with includePassword false carries only the mask, so the password obtained from
		// it is not the original.
		if (xpassword != null) {
			xpassword.setText(new String(Base64.decodeBase64(xpassword.getText())));
		}

		// An unknown operation text makes valueOf throw IllegalArgumentException.
		RequestType type = RequestType.valueOf(root.getChildText("operation", NAMESPACE));

		switch (type) {
		// TEST reads the paths, runtime, callback address, application id and job directory.
		case TEST:
			TestExecutionBuilder builder = new TestExecutionBuilder()
					.setUserId(root.getChildText("userid", NAMESPACE))
					.setPassword(root.getChildText("xpassword", NAMESPACE))
					.setExecutionContextPath(root.getChildText("inputfilepath", NAMESPACE))
					.setExecutionResultPath(root.getChildText("outputfilepath", NAMESPACE))
					.setRuntime(RuntimeType.fromString(root.getChildText("runtime", NAMESPACE)))
					.setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
					.setCicsApplicationId(root.getChildText("applid", NAMESPACE))
					.setJobDirectory(root.getChildText("jobdirectory", NAMESPACE));
			
			// The port and the level are optional; a non-numeric port makes parseInt throw
			// NumberFormatException.
			if(!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
				builder.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
			}
			
			if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
				builder.setlogLevel(
					HostRequestMessage.LoglevelType.valueOf(
							root.getChildText("loglevel", NAMESPACE).toUpperCase()));
			}
			
			return	builder.build();
		case EXECUTE: 
			// The runtime decides between a job submission and a module execution.
			RuntimeType runtime = RuntimeType.fromString(root.getChildText("runtime", NAMESPACE));
			if (runtime == RuntimeType.JOB || runtime == RuntimeType.JOBSUB) { 
				String jobDef = ""; 
				if(runtime == RuntimeType.JOB) {
					// Rebuilds the job definition by joining the inline ref lines with the line
					// separator, e.g. refs A and B give A, separator, B. JOBSUB skips this and
					// keeps an empty definition.
					List<IReference> refs=parseReferences(root);
					StringBuilder b1=new StringBuilder();
					for(IReference ref : refs) {
						b1.append(ref.getRawJCL());
						if(refs.indexOf(ref)!=refs.size()-1) {
							b1.append(IOUtils.LINE_SEPARATOR);
						}
					}
					jobDef=b1.toString();
				}
				
				// JobSubmitBuilder starts in JOB mode; setDatasetName below switches it to JOBSUB
				// and drops the reference.
				JobSubmitBuilder builder1 = new JobSubmitBuilder()
						.setUserId(root.getChildText("userid", NAMESPACE))
						.setPassword(root.getChildText("xpassword", NAMESPACE))
						.setJobDefinition(jobDef);
				if (!Strings.isNullOrEmpty(root.getChildText("accountinfo", NAMESPACE))) {
					builder1.setAccountInfo(root.getChildText("accountinfo", NAMESPACE));
				}
				if (!Strings.isNullOrEmpty(root.getChildText("datasetHQL", NAMESPACE))) {
					builder1.setDatasetHQL(root.getChildText("datasetHQL", NAMESPACE));
				}
				if (!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
					builder1.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
				}
				if (!Strings.isNullOrEmpty(root.getChildText("callbackip", NAMESPACE))) {
					builder1.setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)));	
				}
				if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
					builder1.setlogLevel(
						HostRequestMessage.LoglevelType.valueOf(
								root.getChildText("loglevel", NAMESPACE).toUpperCase()));
				}	
				// For JOBSUB, the dataset name was sent in inputfilepath.
				if (runtime == RuntimeType.JOBSUB) {
					builder1.setDatasetName(root.getChildText("inputfilepath",NAMESPACE));
				}
				
				return builder1.build();
			} else {
				
				// Module execution requires a loads element, because its mainload is read
				// directly. parseLoads supplies the load children and parseSnapshots any snapshot
				// entries.
				ModuleExecuteBuilder builder1 = new ModuleExecuteBuilder()
						.setUserId(root.getChildText("userid", NAMESPACE))
						.setPassword(root.getChildText("xpassword", NAMESPACE))
						.setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
						.setInputFilePath(root.getChildText("inputfilepath", NAMESPACE))
						.setOutputFilePath(root.getChildText("outputfilepath", NAMESPACE))
						.setRuntime(runtime)
						.setMainLoadLibrary(root.getChild("loads", NAMESPACE).getChildText("mainload", NAMESPACE))
						.setLoadLibraries(HostRequestMessage.parseLoads(root))
						.setSnapshotData(HostRequestMessage.parseSnapshots(root))
						.setDB2Id(root.getChildText("db2id", NAMESPACE))
						.setDB2Plan(root.getChildText("db2plan", NAMESPACE))
						.setRollback(Boolean.parseBoolean(root.getChildText("rollback", NAMESPACE)))
						.setJobDirectory(root.getChildText("jobdirectory", NAMESPACE))
						.setAmode24(Boolean.parseBoolean(root.getChildText("amode24", NAMESPACE)))
						.setCodeCoverageIpaddress(root.getChildText("ccip", NAMESPACE))
						.setCodeCoverageId(root.getChildText("ccid", NAMESPACE))
						.setCodeCoverageTag(root.getChildText("cctag", NAMESPACE))
						.setCodeCoverageLevel(CCLevelType.fromValue(root.getChildText("cclevel", NAMESPACE)));
				// Only the first member is restored. A RECORD_OUTPUT request then gets its "*"
				// entry again from build, e.g. PGM1 and * sent give PGM1 and * back.
				List<String> memberList = HostRequestMessage.parseMembers(root);
				if (!memberList.isEmpty()) {
					builder1.setMemberName(memberList.get(0));
				}
				if (!Strings.isNullOrEmpty(root.getChildText("transid", NAMESPACE))) {
					builder1.setTransId(root.getChildText("transid", NAMESPACE));
				}
	
					if (!Strings.isNullOrEmpty(root.getChildText("accountinfo", NAMESPACE))) {
						builder1.setAccountInfo(root.getChildText("accountinfo", NAMESPACE));
					}
					if (!Strings.isNullOrEmpty(root.getChildText("datasetHQL", NAMESPACE))) {
						builder1.setDatasetHQL(root.getChildText("datasetHQL", NAMESPACE));
					}
				// The flags are checked in the order debug, codecoverage, record. The first true
				// one sets the debugger type, and none leaves the builder default NONE.
				if (Boolean.parseBoolean(root.getChildText("debug", NAMESPACE))) {
					builder1.setDebuggerType(IContext.DebugType.DEBUG);	
				}
				else if(Boolean.parseBoolean(root.getChildText("codecoverage", NAMESPACE))) {
					builder1.setDebuggerType(IContext.DebugType.CODECOVERAGE);	
				} else if(Boolean.parseBoolean(root.getChildText("record", NAMESPACE))) {
					builder1.setDebuggerType(IContext.DebugType.RECORD_OUTPUT);	
				}
				// ccport is parsed whenever present, including the 0 written when no port was set.
				if(root.getChildText("ccport", NAMESPACE)!=null) {
					builder1.setCodeCoveragePort(Integer.parseInt(root.getChildText("ccport", NAMESPACE)));	
				}
				
				if(!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
					builder1.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
				}
				
				// The text must match a CallInterfaceType constant exactly, as valueOf is
				// case-sensitive; an empty or missing element leaves the interface unset.
				if(!Strings.isNullOrEmpty(root.getChildText("callinterface"))){
					builder1.setCallInterface(
						HostRequestMessage.CallInterfaceType.valueOf(
								root.getChildText("callinterface")));
				}
				
				// The mockups fields are read only when the element exists, which serialize writes
				// only when mockups were given.
				if(root.getChild("mockups", NAMESPACE)!=null) {
					Element element = root.getChild("mockups", NAMESPACE);
					builder1.setRecordInput("R".equals(element.getChildText("mocktype")));
					builder1.setContainsStaticSubModules("static".equals(element.getChildText("mockstate")));
				
					builder1.mockups.addAll(parseMockups(root));
				}
				
				// Only inline ref lines are restored; a refs element with a file attribute has no
				// ref children and adds nothing.
				if(root.getChild("refs", NAMESPACE)!=null) {
					builder1.references.addAll(parseReferences(root));
				}
				if(root.getChild("prerefs", NAMESPACE)!=null) {
					builder1.preReferences.addAll(parsePreReferences(root));
				}
				
				// Any sql text other than true, ignoring case, gives false.
				if(root.getChild("sql", NAMESPACE)!=null) {
					Element el=root.getChild("sql", NAMESPACE);
					builder1.setPostSQLSelect(Boolean.parseBoolean(el.getText()));
				}
				
				if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
					builder1.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
				}
				// build applies the usual module execution checks, so a message lacking members or
				// load libraries is rejected here too.
				return builder1.build();
			}
		case EXTRACT:
			// EXTRACT restores the sources, the main source and the copybook names; the sources
			// element must be present, because its mainsource is read directly.
			CopybookExtractBuilder builder2 = new CopybookExtractBuilder()
					.setUserId(root.getChildText("userid", NAMESPACE))
					.setPassword(root.getChildText("xpassword", NAMESPACE))
					.setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
					.addSourceLibraries(HostRequestMessage.parseSources(root))
					.setMainSourceLibrary(root.getChild("sources").getChildText("mainsource"))
					.addCopybookNames(HostRequestMessage.parseMembers(root));
			if(!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
				builder2.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
			}
			
			if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
				builder2.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
			}
			
			return builder2.build();
		case LISTCOPY:
			// LISTCOPY needs at least one membername, as the first is taken with get(0).
			CopybookListBuilder builder3 = new CopybookListBuilder()
					.setUserId(root.getChildText("userid", NAMESPACE))
					.setPassword(root.getChildText("xpassword", NAMESPACE))
					.setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
					.setComponentName(HostRequestMessage.parseMembers(root).get(0))
					.setSourceLibraries(HostRequestMessage.parseSources(root))
					.setMainSourceLibrary(root.getChild("sources").getChildText("mainsource"));
			if(!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
				builder3.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
			}
			
			if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
				builder3.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
			}
			
			return builder3.build();
		case LISTDIR:
			// LISTDIR takes the directory from the first source element.
			ListDirBuilder builder10 = new ListDirBuilder()
					.setUserId(root.getChildText("userid", NAMESPACE))
					.setPassword(root.getChildText("xpassword", NAMESPACE))
					.setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
					.setDir(HostRequestMessage.parseSources(root).get(0));
			if(!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
				builder10.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
			}
			if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
				builder10.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
			}
			return builder10.build();
		case COMPARE:
			// COMPARE starts from the builder defaults for paths and runtime, then adds every
			// snapshot entry from the message.
			CompareDSNBuilder builder4 =  new CompareDSNBuilder()
					.setUserId(root.getChildText("userid", NAMESPACE))
					.setPassword(root.getChildText("xpassword", NAMESPACE))
					.setJobDirectory(root.getChildText("jobdirectory", NAMESPACE));
			if(!Strings.isNullOrEmpty(root.getChildText("accountinfo", NAMESPACE))) {
				builder4.setAccountInfo(root.getChildText("accountinfo", NAMESPACE));
			}
			if(!Strings.isNullOrEmpty(root.getChildText("datasetHQL", NAMESPACE))) {
				builder4.setDatasetHQL(root.getChildText("datasetHQL", NAMESPACE));
			}
			// COMPARE, COPY and DBCOPY snapshots are restored from the message.
			builder4.snapshotData.addAll(
					HostRequestMessage.parseSnapshots(root));
			if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
				builder4.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
			}
			return builder4.build();
		case COPY:
			// COPY is restored the same way as COMPARE.
			CopyDSNBuilder builder5 =  new CopyDSNBuilder()
					.setUserId(root.getChildText("userid", NAMESPACE))
					.setPassword(root.getChildText("xpassword", NAMESPACE))
					.setJobDirectory(root.getChildText("jobdirectory", NAMESPACE));
			if(!Strings.isNullOrEmpty(root.getChildText("accountinfo", NAMESPACE))) {
				builder5.setAccountInfo(root.getChildText("accountinfo", NAMESPACE));
			}
			if(!Strings.isNullOrEmpty(root.getChildText("datasetHQL", NAMESPACE))) {
				builder5.setDatasetHQL(root.getChildText("datasetHQL", NAMESPACE));
			}
			builder5.snapshotData.addAll(
					HostRequestMessage.parseSnapshots(root));
			if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
				builder5.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
			}
			
			
			return builder5.build();
		case JOBINFO:
			// JOBINFO restores only the user, the password and the job id.
			JobInfoBuilder builder6 =  new JobInfoBuilder()
					.setUserId(root.getChildText("userid", NAMESPACE))
					.setPassword(root.getChildText("xpassword", NAMESPACE))
					.setJobId(root.getChildText("jobid"));
			
			return builder6.build();
		case SPOOLGET:
			// All three spool numbers must be present and numeric, and build then checks that each
			// is positive.
			SpoolGetBuilder builder7 =  new SpoolGetBuilder()
					.setUserId(root.getChildText("userid", NAMESPACE))
					.setPassword(root.getChildText("xpassword", NAMESPACE))
					.setSpoolDSN(root.getChildText("spooldsn", NAMESPACE))
					.setSpoolFirstLine(Integer.parseInt(root.getChildText("spoolfromcnt", NAMESPACE)))
					.setSpoolLineCount(Integer.parseInt(root.getChildText("spoollinecnt", NAMESPACE)))
					.setSpoolRecordLength(Integer.parseInt(root.getChildText("spoollrecl", NAMESPACE)))
					;
			
			return builder7.build();
			
			case GETVERS:
			// No fields are restored, and this builder has none to check.
			GetVersionBuilder builder8 =  new GetVersionBuilder();
			return builder8.build();
			
		case VERIFY:
			// VERIFY reads the dataset name from the verify wrapper when it exists.
			VerifyDatasetBuilder builder9 =  new VerifyDatasetBuilder()
					.setUserId(root.getChildText("userid", NAMESPACE))
					.setPassword(root.getChildText("xpassword", NAMESPACE))
					.setJobDirectory(root.getChildText("jobdirectory", NAMESPACE))
					.setOutputFilePath(root.getChildText("outputfilepath", NAMESPACE));
			if(!Strings.isNullOrEmpty(root.getChildText("accountinfo", NAMESPACE))) {
				builder9.setAccountInfo(root.getChildText("accountinfo", NAMESPACE));
			}
			if(!Strings.isNullOrEmpty(root.getChildText("datasetHQL", NAMESPACE))) {
				builder9.setDatasetHQL(root.getChildText("datasetHQL", NAMESPACE));
			}
			Element verifyEl = root.getChild("verify", NAMESPACE);
			if (verifyEl != null) {
				builder9.setDatasetName(verifyEl.getChildText("verifydsn", NAMESPACE));
			}
			return builder9.build();
		case IMPFILE:
				// impfile must be present, and its numeric children must be integers. impskip plus
				// one becomes the first record, which setFirstRecord requires to be positive, so a
				// negative impskip is rejected.
				Element impFileEl=root.getChild("impfile", NAMESPACE);
				
				ReadDatasetBuilder builder11 =  new ReadDatasetBuilder()
						.setUserId(root.getChildText("userid", NAMESPACE))
						.setPassword(root.getChildText("xpassword", NAMESPACE))
						.setJobDirectory(root.getChildText("jobdirectory", NAMESPACE))
						
						.setInputFilePath(impFileEl.getChildText("imptpl", NAMESPACE))
						.setOutputFilePath(impFileEl.getChildText("impxml", NAMESPACE))

						.setDatasetName(impFileEl.getChildText("impdsn", NAMESPACE))

						.setFirstRecord(1+Integer.parseInt(impFileEl.getChildText("impskip", NAMESPACE)))
						.setNumberOfRecords(Integer.parseInt(impFileEl.getChildText("impmax", NAMESPACE)));
				// Set after setDatasetName, which clears mainSource when the name has no
				// parentheses, as impdsn never has; setting it earlier would lose the member.
				builder11.mainSource = impFileEl.getChildText("impmem", NAMESPACE);
				
				if(!Strings.isNullOrEmpty(root.getChildText("accountinfo", NAMESPACE))) {
					builder11.setAccountInfo(root.getChildText("accountinfo", NAMESPACE));
				}
				if(!Strings.isNullOrEmpty(root.getChildText("datasetHQL", NAMESPACE))) {
					builder11.setDatasetHQL(root.getChildText("datasetHQL", NAMESPACE));
				}
				
				return builder11.build();
		case SYSINFO:
				// SYSINFO carries no fields.
				GetSysinfoBuilder builder12 =  new GetSysinfoBuilder();
				return builder12.build();
				
		default:
			// Operations without a case here, such as EXPFILE, DSNINFO and TTTRUNNR, throw
			// UnsupportedOperationException.
			throw new UnsupportedOperationException("Type not supported:" +type);
		}
	}

	/**
	 * Returns an empty list when the message has no snapshot element. Otherwise each child's name,
	 * upper-cased, must name an ISnapshotData.Type.
	 */
	private static List<ISnapshotData> parseSnapshots(Element root) {
		List<ISnapshotData> data = new ArrayList<>();
		Element members = root.getChild("snapshot", NAMESPACE);
		
		if (members==null) return data;

		for (Element element : members.getChildren()) {
			// A child name that is not a type constant makes valueOf throw
			// IllegalArgumentException.
			ISnapshotData.Type type = ISnapshotData.Type.valueOf(element.getName().toUpperCase());
			switch (type) {
			case COMPARE:
				String datasetName1 = element.getChildText("olddsn", NAMESPACE);
				String datasetName2 = element.getChildText("newdsn", NAMESPACE);
				String module = element.getChildText("comparemodule", NAMESPACE);
				String loadlib = element.getChildText("compareload", NAMESPACE);
				// Mirrors createSnapshot. Without a module name, the constructor without a compare
				// module is used; otherwise the module and load library are set and the rules
				// added afterwards.
				if(Strings.isNullOrEmpty(module)) {
					data.add(new SnapshotCompareData(datasetName1, datasetName2, parseCompareRules(element)));
				} else {
					SnapshotCompareData compareData = new SnapshotCompareData(datasetName1, datasetName2, module, loadlib);
					compareData.getCompareRules().addAll(parseCompareRules(element));
					data.add(compareData);
				}
				break;
			case COPY:
				// copyfrom and copyto become the source and the target of the copy.
				datasetName1 = element.getChildText("copyfrom", NAMESPACE);
				datasetName2 = element.getChildText("copyto", NAMESPACE);
				
				data.add(new SnapshotCopyData(datasetName1,datasetName2));
				break;
			case DBCOPY:
				// The DBCOPY values are passed in the order from-schema, to-schema, database,
				// table.
				data.add(new SnapshotCopyTablesData(element.getChildText("fromschema", NAMESPACE), element.getChildText("toschema", NAMESPACE), element.getChildText("db2db", NAMESPACE), element.getChildText("table", NAMESPACE)));
				break;
			// Types without a case are skipped here instead of failing.
			default: // do nothing
				break;
			
			}
		}
		return data;
	}

	/**
	 * Reads the exclude rules back from the compareopt lines that createSnapshot writes: each
	 * one-based "position,length" pair of an "excflds=" line gives a rule from the zero-based start
	 * to the inclusive end, e.g. "5,6" gives start 4 and end 9.
	 */
	static List<CompareRule> parseCompareRules(Element compareEl) {
		List<CompareRule> rules = new ArrayList<>();
		Element alloptionsEl = compareEl.getChild("compareopts", NAMESPACE);
		if (alloptionsEl == null) return rules;
		for (Element optionsEl : alloptionsEl.getChildren("compareopt", NAMESPACE)) {
			String[] values = StringUtils.split(StringUtils.substringAfter(optionsEl.getText(), "excflds="), ",");
			for (int i = 0; i + 1 < values.length; i += 2) {
				int start = Integer.parseInt(values[i]) - 1;
				rules.add(new CompareRule(start, start + Integer.parseInt(values[i + 1]) - 1));
			}
		}
		return rules;
	}
	/**
	 * Lists every mockup's module name; the caller has already checked that mockups exists.
	 */
	private static List<String> parseMockups(Element root) {
		List<String> list = new ArrayList<>();
		Element members = root.getChild("mockups", NAMESPACE);
		for (Element element : members.getChildren("mockup", NAMESPACE)) {
			String name = element.getChildText("modulename");
			list.add(name);
		}
		return list;
	}

	/**
	 * Returns the additional source libraries only; callers read mainsource separately.
	 */
	private static List<String> parseSources(Element root) {
		List<String> list = new ArrayList<>();
		Element members = root.getChild("sources", NAMESPACE);
		for (Element element : members.getChildren("source", NAMESPACE)) {
			list.add(element.getText());
		}
		return list;
	}



	/**
	 * Returns the load children only; mainload is read separately.
	 */
	private static List<String> parseLoads(Element root) {
		List<String> list = new ArrayList<>();
		Element members = root.getChild("loads", NAMESPACE);
		for (Element element : members.getChildren("load", NAMESPACE)) {
			list.add(element.getText());
		}
		return list;
	}
	
	private static List<String> parseDBRMs(Element root) {
		List<String> list = new ArrayList<>();
		Element members = root.getChild("dbrms", NAMESPACE);
		for (Element element : members.getChildren("dbrm", NAMESPACE)) {
			list.add(element.getText());
		}
		return list;
	}
	/**
	 * Returns all member names in order; callers that need one take the first.
	 */
	private static List<String> parseMembers(Element root) {
		List<String> list = new ArrayList<>();
		Element members = root.getChild("members", NAMESPACE);
		for (Element element : members.getChildren("membername", NAMESPACE)) {
			list.add(element.getText());
		}
		return list;
	}
	
	/**
	 * Turns each non-empty inline ref line into a separate Reference named Raw JCL with an empty
	 * list; the refs element must exist.
	 */
	private static List<IReference> parseReferences(Element root) {
		List<IReference> list = new ArrayList<>();
		Element members = root.getChild("refs", NAMESPACE);
		List<Element> children = members.getChildren("ref", NAMESPACE);
		for (Element refEl : children) {
			if(!Strings.isNullOrEmpty(refEl.getText())) {
				Reference ref=new Reference("Raw JCL", refEl.getText(), Collections.emptyList());
				list.add(ref);
			}
		}
		return list;
	}
	/**
	 * Same for the prerefs element and its preref lines.
	 */
	private static List<IReference> parsePreReferences(Element root) {
		List<IReference> list = new ArrayList<>();
		Element members = root.getChild("prerefs", NAMESPACE);
		List<Element> children = members.getChildren("preref", NAMESPACE);
		for (Element refEl : children) {
			if(!Strings.isNullOrEmpty(refEl.getText())) {
				Reference ref=new Reference("Raw JCL", refEl.getText(), Collections.emptyList());
				list.add(ref);
			}
		}
		return list;
	}

	/**
	 * @param callbackPort
	 *            the callbackPort to set
	 */
	public void setCallbackPort(int callbackPort) {
		this.callbackPort = callbackPort;
	}

	/**
	 * @param callbackIp
	 *            the callbackIp to set
	 */
	public void setCallbackIp(String callbackIp) {
		// Guava's Optional.of rejects null, so this setter needs a real address; the builder's
		// setter takes an Optional instead.
		this.callbackIp = Optional.of(callbackIp);
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the inputFilePath
	 */
	public String getInputFilePath() {
		return inputFilePath;
	}

	/**
	 * @return the outputFilePath
	 */
	@Override
	public String getOutputFilePath() {
		return outputFilePath;
	}

	/**
	 * @return the callbackIp
	 */
	public Optional<String> getCallbackIp() {
		return callbackIp;
	}

	/**
	 * @return the callbackPort
	 */
	public int getCallbackPort() {
		return callbackPort;
	}

	/**
	 * @return the sources
	 */
	public List<String> getSources() {
		return sources;
	}

	/**
	 * @return the loads
	 */
	public List<String> getLoads() {
		return loads;
	}

	/**
	 * @return the memberName or null if the list is empty
	 */
	public String getMemberName() {
		return memberNames.size() > 0 ? memberNames.get(0) : null;
	}

	
	/**
	 * @return the memberNames
	 */
	public List<String> getMemberNames() {
		return memberNames;
	}

	/**
	 * @return the cicsApplicationId
	 */
	public String getCicsApplicationId() {
		return cicsApplicationId;
	}

	/**
	 * @return the type
	 */
	public RequestType getType() {
		return type;
	}

	/**
	 * @return the runtime
	 */
	public String getRuntime() {
		return runtime;
	}

	/**
	 * @return the callinterface
	 */
	public String getCallinterface() {
		return callinterface;
	}

	/**
	 * @return the db2Id
	 */
	public String getDb2Id() {
		return db2Id;
	}

	/**
	 * @return the db2Plan
	 */
	public String getDb2Plan() {
		return db2Plan;
	}

	/**
	 * @return the rollback
	 */
	public boolean isRollback() {
		return rollback;
	}

	/**
	 * @return the debuggerType
	 */
	public IContext.DebugType getDebuggerType() {
		return debuggerType;
	}


	/**
	 * @return the jobdirectory
	 */
	public String getJobdirectory() {
		return jobdirectory;
	}

	/**
	 * @return the mockups
	 */
	public Set<String> getMockups() {
		return mockups;
	}

	/**
	 * @return the references
	 */
	public List<IReference> getReferences() {
		return references;
	}

	/**
	 * @return the snapshotData
	 */
	public List<ISnapshotData> getSnapshotData() {
		return snapshotData;
	}

	/**
	 * @return the containsStaticSubmodule
	 */
	public boolean isContainsStaticSubmodule() {
		return containsStaticSubmodule;
	}

	/**
	 * @return the ccId
	 */
	public String getCcId() {
		return ccId;
	}

	/**
	 * @return the ccPort
	 */
	public int getCcPort() {
		return ccPort;
	}



	/**
	 * @return the ccIp
	 */
	public String getCcIp() {
		return ccIp;
	}

	/**
	 * @return the ccLevel
	 */
	public CCLevelType getCcLevel() {
		return ccLevel;
	}

	/**
	 * @return the ccTag
	 */
	public String getCcTag() {
		return ccTag;
	}

	/**
	 * @return the db2Db
	 */
	public String getDb2Db() {
		return db2Db;
	}

	/**
	 * @return the mainLoad
	 */
	public String getMainLoad() {
		return mainLoad;
	}

	/**
	 * @return the mainSource
	 */
	public String getMainSource() {
		return mainSource;
	}
	/**
	 * @return the loglevel
	 */
	public LoglevelType getLoglevel() {
		return loglevel;
	}

	/**
	 * @return the jobId
	 */
	public String getJobId() {
		return jobId;
	}

	@Override
	public void setJobDirectory(String jobdirectory) {
		// The job directory stays changeable after build. It feeds the jobdirectory elements and
		// the REFS and PREREFS dataset names, so change it before serializing or asking for those
		// names.
		this.jobdirectory=jobdirectory;
	}

	/**
	 * @return the preReferences
	 */
	public List<IReference> getPreReferences() {
		return preReferences;
	}

	/**
	 * @return the recordInput
	 */
	public boolean isRecordInput() {
		return recordInput;
	}

	public boolean isPostSql() {
		return postSql;
	}

	/**
	 * @return the spoolDsn
	 */
	public String getSpoolDsn() {
		return spoolDsn;
	}

	/**
	 * @return the spoolFirstline
	 */
	public int getSpoolFirstline() {
		return spoolFirstline;
	}

	/**
	 * @return the spoolLinecount
	 */
	public int getSpoolLinecount() {
		return spoolLinecount;
	}

	/**
	 * @return the spoolLrecl
	 */
	public int getSpoolLrecl() {
		return spoolLrecl;
	}

	/**
	 * @return the amode24
	 */
	public boolean isAmode24() {
		return amode24;
	}
	public String getCodepage() {
		return codepage;
	}

	/**
	 * @return the analyzeModule
	 */
	public boolean isAnalyzeModule() {
		return analyzeModule;
	}

	@Override
	public String getAccountInfo() {
		return accountInfo;
	}

	@Override
	public String getDatasetHQL() {
		return datasetHQL;
	}

/**
 * Shared builder state for every request type. The self type T lets chained setters keep returning
 * the concrete builder; each subclass fixes the operation in its constructor and adds its own
 * setters and build checks.
 */
public abstract static class RequestBuilder<T extends RequestBuilder<?>> implements IHostRequestMessage.IBuilder{
		
		/**
		 * Fixed by each subclass constructor and written as the operation element.
		 */
		protected final HostRequestMessage.RequestType type;
		protected String userId;
		protected String password;
		protected Optional<String> callbackIp = Optional.absent();
		/**
		 * The defaults match the message: no callback address and port -1.
		 */
		protected int callbackPort=-1;
		protected String runtime;
		protected String callinterface;
		protected String inputFilePath;
		protected String outputFilePath;
		protected String mainSource;
		protected String mainModule;
		protected HostRequestMessage.LoglevelType loglevel;
		
		protected final List<String> compileSources = new ArrayList<>();
		protected String mainLoad;
		protected final List<String> compileLoads = new ArrayList<>();
		protected final List<String> listings = new ArrayList<>();
		protected final List<String> sysdebugs = new ArrayList<>();
		
		protected final List<String> memberNames = new ArrayList<>();
		protected final List<ISnapshotData> snapshotData = new ArrayList<>();
		protected final List<IReference> references = new ArrayList<>();
		protected final List<IReference> preReferences = new ArrayList<>();
		
		protected final Set<String> mockups = new HashSet<>();
		/**
		 * A set, so adding the same dataset twice sends it once.
		 */
		protected final Set<String> datasetsToDelete = new HashSet<>();
		protected String cicsApplicationId;
		protected String cicsChannel;
		protected String db2Db;
		protected String db2Id;
		protected String db2Plan;
		protected boolean rollback;
		/**
		 * NONE sends no debug, codecoverage or record element.
		 */
		protected IContext.DebugType debuggerType=IContext.DebugType.NONE;
		protected String ccIp;
		protected int ccPort;
		protected String ccId;
		protected String ccTag;
		protected String ccPath;
		/**
		 * LINE keeps ccLevel non-null for code coverage serialization when no level is set.
		 */
		protected CCLevelType ccLevel=CCLevelType.LINE;
		
		protected boolean containsStaticSubmodule;
		protected String jobdirectory;
		
		protected String jobId;
		// record data
		protected boolean recordInput;
		
		protected boolean postSql;
		
		// Spool get parameters
		protected String spoolDsn;
		protected int spoolLrecl;
		protected int spoolFirstline;
		protected int spoolLinecount;
		protected boolean amode24=false;
		/**
		 * copyrepledit starts true and is written for EXTRACT as true unless
		 * setUseCopyReplace(false) is called.
		 */
		protected boolean copyrepledit=true;
		
		private String jobName;
		private String mqManager;
		private String mqQueue;
		
		protected String datasetName;
		protected String transid;
		
		protected String codepage;
		/**
		 * EBCDIC is omitted from EXECUTE messages but named in IMPFILE and EXPFILE.
		 */
		protected FTPHostClient.EncodingType encodingType=FTPHostClient.EncodingType.EBCDIC;
		protected String lang;
		
		
		protected int recordLength;
		protected int blockSize;
		protected String volumnName;
		protected String unitName;
		protected WriteRemoteFileComponent.UnitType unitType;
		protected int primaryAllocation;
		protected int secondaryAllocation;
		protected int directoryBlockCount;
		protected WriteRemoteFileComponent.DatasetType datasetType;
		protected String memberName;
		protected WriteRemoteFileComponent.DispositionType disposition;
		protected String recordFormat;
		
		protected boolean analyzeModule;
		
		protected String systemUserId;
		protected String datasetHlq;
		protected TTTRunParms tttRunParms;
		
		protected String accountInfo;
		protected String datasetHQL;
		
		/**
		 * The certificate only satisfies the password-or-certificate check in build; it is not
		 * copied into the message.
		 */
		protected String certificate;
		/**
		 * Read only by GetInfoDatasetBuilder.build; it is not copied into the message.
		 */
		protected IEnvironment.SocketType socketType;
		
		public RequestBuilder(HostRequestMessage.RequestType type){
			this.type=type;
		}
		public T setMqManager(String mqManager) {
			this.mqManager = mqManager;
			// Unchecked cast, valid because each subclass passes itself as T.
			return (T) this;
		}
		public T setMqQueue(String mqQueue) {
			this.mqQueue = mqQueue;
			return (T) this;
		}
		@Override
		public T setUserId(String userId) {
			this.userId = userId;
			return (T) this;
		}
		@Override
		public T setPassword(String password) {
			this.password = password;
			return (T) this;
		}
		@Override
		public T setCertificate(String certificate) {
			this.certificate = certificate;
			return (T) this;
		}
		
	
		public T setlogLevel(HostRequestMessage.LoglevelType loglevel) {
			this.loglevel = loglevel;
			return (T) this;
		}
		
		/**
		 * If set, the agent will connect to this Ip for callback.
		 * @param callbackIp
		 */
		public T setCallbackIp(Optional<String> callbackIp) {
			this.callbackIp = callbackIp;
			return (T) this;
		}
		/**
		 * If set, the agent will connect to this port for callback.
		 * @param callbackPort
		 */
		public T setCallbackPort(int callbackPort) {
			this.callbackPort = callbackPort;
			return (T) this;
		}
		
		public T setJobDirectory(String jobdirectory){
			this.jobdirectory=jobdirectory;
			return (T) this;
		}
		
		/**
		 * If set, the name of the job to be submitted to JES.
		 * @param jobName
		 */
		public T setJobName(String jobName) {
			this.jobName = jobName;
			return (T) this;
		}
		
		/**
		 * Returns the builder's live list, so callers can add names before build.
		 */
		public List<String> getMemberNames(){
			return this.memberNames;
		}
		public FTPHostClient.EncodingType getEncodingType(){
			return this.encodingType;
		}
		
		public T setTTTRunParms(TTTRunParms tttRunParms) {
			this.tttRunParms = tttRunParms;
			return (T) this;
		}
		
		
	
		
		@Override
		public abstract IHostRequestMessage build();
	}


	/**
	 * A class which represents a test execution.
	 * 
	 */
	public static class TestExecutionBuilder extends RequestBuilder<TestExecutionBuilder> {
	
		/**
		 * Instantiates a new test execution request builder.
		 * 
		 */
		public TestExecutionBuilder() {
			super(RequestType.TEST);
		}

	
		public TestExecutionBuilder setExecutionContextPath(String executionContextPath) {
			this.inputFilePath = executionContextPath;
			return this;
		}

		public TestExecutionBuilder setExecutionResultPath(String executionResultPath) {
			this.outputFilePath = executionResultPath;
			return this;
		}

		public TestExecutionBuilder setRuntime(RuntimeType runtime) {
			// Stores the constant name; a null runtime throws NullPointerException here.
			this.runtime = runtime.name();
			return this;
		}
		
		public TestExecutionBuilder setCicsApplicationId(String cicsApplicationId) {
			this.cicsApplicationId = cicsApplicationId;
			return this;
		}
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			// Requires a user id, a password or certificate, a runtime and both paths; a failing
			// check throws IllegalArgumentException.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
			if(Strings.isNullOrEmpty(password)){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
			}
			
			
			Preconditions.checkArgument(!Strings.isNullOrEmpty(runtime), "Runtime must be set");
			
			Preconditions.checkArgument(!Strings.isNullOrEmpty(inputFilePath), "ExecutionContext path must be set");
			Preconditions.checkArgument(!Strings.isNullOrEmpty(outputFilePath), "ExecutionResult path must be set");
			
			return new HostRequestMessage(this);
		}

	}

	/**
	 * A class which represents a code execution.
	 * 
	 */
	public static class ModuleExecuteBuilder extends RequestBuilder<ModuleExecuteBuilder> {
		

		/**
		 * Instantiates a new module execution request builder.
		 * 
		 */
		public ModuleExecuteBuilder() {
			super(RequestType.EXECUTE);
		}
		public ModuleExecuteBuilder setLang(String lang){
			this.lang=lang;
			return this;
		}
		
		public ModuleExecuteBuilder setEncodingType(FTPHostClient.EncodingType writeType){
			this.encodingType=writeType;
			return this;
		}
		
		public ModuleExecuteBuilder setCodePage(String codepage){
			this.codepage=codepage;
			return this;
		}
		
		public ModuleExecuteBuilder setDebuggerType(IContext.DebugType debuggerType) {
			this.debuggerType=debuggerType;
			return this;
		}
		public ModuleExecuteBuilder setCodeCoverageIpaddress(String ipAddress) {
			this.ccIp=ipAddress;
			return this;
		}
		public ModuleExecuteBuilder setCodeCoverageId(String id) {
			this.ccId=id;
			return this;
		}
		
		public ModuleExecuteBuilder setCodeCoveragePort(int port) {
			this.ccPort=port;
			return this;
		}
		public ModuleExecuteBuilder setCodeCoverageLevel(CCLevelType level) {
			this.ccLevel=level;
			return this;
		}
		
		public ModuleExecuteBuilder setCodeCoverageTag(String tag) {
			this.ccTag=tag;
			return this;
		}
		public ModuleExecuteBuilder setCodeCoveragePath(String path) {
			this.ccPath=path;
			return this;
		}
	
		public ModuleExecuteBuilder setMemberName(String memberName) {
			// Replaces any earlier name, so the message carries one member.
			memberNames.clear();
			memberNames.add(memberName);
			return this;
		}

		/**
		 * Replaces earlier snapshot entries, unlike the add methods.
		 */
		public ModuleExecuteBuilder setSnapshotData(List<ISnapshotData> data) {
			snapshotData.clear();
			snapshotData.addAll(data);
			return this;
		}
		
		public ModuleExecuteBuilder addSnapshotData(SnapshotCompareData data) {
			snapshotData.add(data);
			return this;
		}
		
		public ModuleExecuteBuilder addSnapshotData(SnapshotCopyTablesData data) {
			snapshotData.add(data);
			return this;
		}
		
		
		
		public ModuleExecuteBuilder addDatasetToDelete(String dsn){
			this.datasetsToDelete.add(dsn);
			return this;
		}
		
		/**
		 * Chooses static or dynamic as mockstate; it only matters when mockups are present.
		 */
		public ModuleExecuteBuilder setContainsStaticSubModules(boolean containsStaticSubmodule) {
			this.containsStaticSubmodule = containsStaticSubmodule;
			return this;
		}

		public ModuleExecuteBuilder setRuntime(RuntimeType runtime) {
			this.runtime=runtime.name();
			return this;
		}
		
		public ModuleExecuteBuilder setCallInterface(CallInterfaceType callInterface) {
			// NONE leaves callinterface as it was, normally null, which serialize writes as an
			// empty element.
			if(callInterface==CallInterfaceType.NONE) return this;
			this.callinterface = callInterface.name();
			return this;
		}
		
		public ModuleExecuteBuilder setInputFilePath(String inputPath) {
			this.inputFilePath = inputPath;
			return this;
		}

		public ModuleExecuteBuilder setOutputFilePath(String outputPath) {
			this.outputFilePath = outputPath;
			return this;
		}
		
		public ModuleExecuteBuilder setMainModule(String mainModule){
			this.mainModule=mainModule;
			return this;
		}
		
		public ModuleExecuteBuilder setMainLoadLibrary(String loadLibrary){
			this.mainLoad=loadLibrary;
			return this;
		}
		
		
		
		
		
		public ModuleExecuteBuilder addLoadLibrary(String loadLibrary){
			this.compileLoads.add(loadLibrary);
			return this;
		}
		
		public ModuleExecuteBuilder setLoadLibraries(List<String> loadLibraries){
			// Appends to libraries already added instead of replacing them.
			this.compileLoads.addAll(loadLibraries);
			return this;
		}
		
		
		public ModuleExecuteBuilder setListingLibraries(List<String> libraries){
			this.listings.addAll(libraries);
			return this;
		}
		
		public ModuleExecuteBuilder setSysDebugLibraries(List<String> libraries){
			this.sysdebugs.addAll(libraries);
			return this;
		}
		
		
		/**
		 * Replaces the references; fewer than ten lines in total go inline.
		 */
		public ModuleExecuteBuilder setReferences(List<IReference> references) {
			this.references.clear();
			this.references.addAll(references);
			return this;
		}
		public ModuleExecuteBuilder setPreReferences(List<IReference> references) {
			this.preReferences.clear();
			this.preReferences.addAll(references);
			return this;
		}
	
		/**
		 * Adds mocktype R to the mockups block, which is written only when at least one mockup is
		 * added.
		 */
		public ModuleExecuteBuilder setRecordInput(boolean recordInput) {
			this.recordInput=recordInput;
			return this;
		}
		
		/**
		 * systemUserId and datasetHlq only affect the REFS and PREREFS dataset names built by
		 * getRefName.
		 */
		public ModuleExecuteBuilder setSystemUserId(String systemUserId){
			this.systemUserId=systemUserId;
			return this;
		}
		
		public ModuleExecuteBuilder setDatasetHighLevelQualifier(String datasetHlq){
			this.datasetHlq=datasetHlq;
			return this;
		}
		
		
		public ModuleExecuteBuilder addMockup(String moduleName) {
			this.mockups.add(moduleName);
			return this;
		}
		
		public ModuleExecuteBuilder setCicsApplicationId(String cicsApplicationId){
			this.cicsApplicationId=cicsApplicationId;
			return this;
		}
		
		public ModuleExecuteBuilder setCicsChannel(String cicsChannel) {
			this.cicsChannel = cicsChannel;
			return this;
	
		}
		
		public ModuleExecuteBuilder setDB2Id(String db2Id){
			this.db2Id=db2Id;
			return this;
		}
		
		public ModuleExecuteBuilder setDB2Plan(String db2Plan){
			this.db2Plan=db2Plan;
			return this;
		}
		public ModuleExecuteBuilder setRollback(boolean rollback){
			this.rollback=rollback;
			return this;
		}
		
		public ModuleExecuteBuilder setPostSQLSelect(boolean postSql){
			this.postSql=postSql;
			return this;
		}
		public ModuleExecuteBuilder setAmode24(boolean amode24){
			this.amode24=amode24;
			return this;
		}
		
		
		
		/**
		 * Required when the call interface is CICSTRNS; otherwise sent only when set.
		 */
		public ModuleExecuteBuilder setTransId(String transId) {
			this.transid = transId;
			return this;
	
		}
		
		public ModuleExecuteBuilder setAccountInfo(String accountInfo) {
			this.accountInfo = accountInfo;
			return this;
		}
		
		public ModuleExecuteBuilder setDatasetHQL(String datasetHQL) {
			this.datasetHQL = datasetHQL;
			return this;
		}
		
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			
			// Record runs get an extra "*" member when fewer than two are set, e.g. [PGM1] becomes
			// [PGM1, *] and an empty list becomes [*]. This runs before the member check below,
			// which the added entry then satisfies.
			if(memberNames.size()<2 && debuggerType==IContext.DebugType.RECORD_OUTPUT) {
				memberNames.add("*");
			}

			Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
			if(Strings.isNullOrEmpty(password)){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
			}
			
			Preconditions.checkArgument(!Strings.isNullOrEmpty(runtime), "Runtime must be set");
			
			Preconditions.checkArgument(!Strings.isNullOrEmpty(inputFilePath), "input path must be set");
			Preconditions.checkArgument(!Strings.isNullOrEmpty(outputFilePath), "output path must be set");
			
			// CICSTRNS runs need runtime CICS and a transaction id but no members or load
			// libraries. Every other interface, including none, needs at least one member and a
			// main or additional load library.
			if(CallInterfaceType.CICSTRNS.name().equalsIgnoreCase(this.callinterface)){
				Preconditions.checkArgument(RuntimeType.CICS.name().equals(this.runtime), "runtime must be CICS when call interfaces is CICSTRNS");
				Preconditions.checkArgument(!Strings.isNullOrEmpty(this.transid), "transid must be set when call interfaces is CICSTRNS");
			} else {			
				Preconditions.checkArgument(memberNames.size() > 0, "memberName must be set");
				Preconditions.checkArgument(!Strings.isNullOrEmpty(mainLoad) || compileLoads.size()>0, "main load library or additional load libraries must be set");
			}
			return new HostRequestMessage(this);
		}
	}

	public static class TTTRunnerBuilder extends RequestBuilder<TTTRunnerBuilder> {

		
		/**
		 * Instantiates a new ttt runner execution request builder.
		 * 
		 */
		
		public TTTRunnerBuilder() {
			super(RequestType.TTTRUNNR);
		}
		
		public TTTRunnerBuilder setMainLoadLibrary(String loadLibrary){
			this.mainLoad=loadLibrary;
			return this;
		}
		public TTTRunnerBuilder setJCL(List<IReference> refs) {
			// Replaces the references with the given list.
			references.clear();
			references.addAll(refs);
			return this;
		}
		public TTTRunnerBuilder setJCL(String jclLines) {
			references.clear();
			// Wraps the whole JCL text as one reference; getReferenceLines splits it into lines
			// later.
			references.add(new Reference("",jclLines,Collections.emptyList()));
			return this;
		}
	
		public TTTRunnerBuilder setMemberName(String memberName) {
			memberNames.clear();
			memberNames.add(memberName);
			return this;
		}
		
		public TTTRunnerBuilder setRunnerInfo(TTTRunParms tttRunParms) {
			this.tttRunParms = tttRunParms;
			return this;
		}
		
		public TTTRunnerBuilder setAccountInfo(String accountInfo) {
			this.accountInfo = accountInfo;
			return this;
		}
		
		public TTTRunnerBuilder setDatasetHQL(String datasetHQL) {
			this.datasetHQL = datasetHQL;
			return this;
		}
		
		
		
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {

			// No checks; the message is built from whatever was set.
			return new HostRequestMessage(this);
		}
	}
	
	
	/**
	 * A class which represents a copybook extraction.
	 * 
	 */
	public static class CopybookExtractBuilder extends RequestBuilder<CopybookExtractBuilder> {
		

		/**
		 * Instantiates a new copybook extraction request builder.
		 * 
		 */
		public CopybookExtractBuilder() {
			super(RequestType.EXTRACT);
		}

	
	
		public CopybookExtractBuilder addCopybookName(String memberName){
			memberNames.add(memberName);
			return this;
		}
	
		public CopybookExtractBuilder setMainSourceLibrary(String sourceLibrary){
			this.mainSource=sourceLibrary;
			return this;
		}
		
		public CopybookExtractBuilder addCopybookNames(List<String> memberNames){
			if(memberNames!=null) this.memberNames.addAll(memberNames);
			
			return this;
		}
		
		public CopybookExtractBuilder addSourceLibraries(List<String> sourceLibraries){
			if(sourceLibraries!=null) this.compileSources.addAll(sourceLibraries);
			return this;
		}
		
		public CopybookExtractBuilder setUseCopyReplace(boolean copyrepledit) {
			this.copyrepledit = copyrepledit;
			return this;
		}
	
		
		
		public CopybookExtractBuilder setAnalyzeModule(boolean analyzeModule) {
			this.analyzeModule=analyzeModule;
			return this;
		}
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			// Fixed output path, so the output path check below is always met.
			this.outputFilePath="Dummy_nofile.txt";
			// Credentials are checked only when the environment registry reports an XaTester
			// environment; the member and main source checks apply either way.
			if(EnvironmentRegistry.getInstance().hasXaTesterEnvironment()){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
				if(Strings.isNullOrEmpty(password)){
					Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
				}
			}
			Preconditions.checkArgument(!Strings.isNullOrEmpty(outputFilePath), "output path must be set");
			Preconditions.checkArgument(memberNames.size() > 0, "at least one memberName must be set");
			
			Preconditions.checkArgument(!Strings.isNullOrEmpty(mainSource), "main source library must be set");
			return new HostRequestMessage(this);
		}

		
	}

	
	/**
	 * A class which represents a copybook list.
	 * 
	 */
	public static class CopybookListBuilder extends RequestBuilder<CopybookListBuilder> {
		

		/**
		 * Instantiates a new copylib list request builder.
		 * 
		 */
		public CopybookListBuilder() {
			super(RequestType.LISTCOPY);
		}

	
		
		/**
		 * Set the memberName of the component to list entries from.
		 * @param componentName the component to list entries from
		 * @return This builder.
		 */
		public CopybookListBuilder setComponentName(String componentName){
			// Replaces any earlier name, so one component is listed.
			this.memberNames.clear();
			this.memberNames.add(componentName);
			return this;
		}
		
		public CopybookListBuilder setSourceLibraries(List<String> sourceLibraries){
			if(sourceLibraries!=null) compileSources.addAll(sourceLibraries);
			return this;
		}
		
		public CopybookListBuilder setMainSourceLibrary(String sourceLibrary){
			this.mainSource=sourceLibrary;
			return this;
		}

	
		
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
			if(Strings.isNullOrEmpty(password)){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
			}
			Preconditions.checkArgument(this.memberNames.size() > 0, "componentName must be set");
			Preconditions.checkArgument(!Strings.isNullOrEmpty(mainSource), "main source library must be set");
			return new HostRequestMessage(this);
		}
		
	}

	
	/**
	 * A class which represents a directory list.
	 * 
	 */
	public static class ListDirBuilder extends RequestBuilder<ListDirBuilder> {
		

		/**
		 * Instantiates a new directory list request builder.
		 * 
		 */
		public ListDirBuilder() {
			super(RequestType.LISTDIR);
		}

	
		
		
		public ListDirBuilder setDir(String dir){
			// The directory is stored as an additional source, so it is written as the first
			// source element and read back by parseSources.
			compileSources.add(dir);
			return this;
		}
		

		
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			Preconditions.checkArgument(this.compileSources.size() !=0, "dir must be set");

			return new HostRequestMessage(this);
		}
		
	}
	public static class CompareDSNBuilder extends RequestBuilder<CompareDSNBuilder> {
		

		/**
		 * Instantiates a new dataset compare request builder.
		 * 
		 */
		public CompareDSNBuilder() {
			super(RequestType.COMPARE);
			// Fixed defaults for paths and runtime, so callers only need to give the user,
			// password, job directory and compares.
			this.inputFilePath="none.xml";
			this.outputFilePath="output.xml";
			this.runtime=RuntimeType.BATCH.name();
		}
	
		public CompareDSNBuilder addCompare(SnapshotCompareData data){
			snapshotData.add(data);
			return this;
		}
		
		public CompareDSNBuilder addCompare(String actualDsn, String expectedDsn){
			// The constructor takes the expected dataset first, so the arguments go in the reverse
			// order of this method's parameters.
			SnapshotCompareData data=new SnapshotCompareData(expectedDsn, actualDsn);
			snapshotData.add(data);
			return this;
		}
		
		public CompareDSNBuilder addCompare(String actualDsn, String expectedDsn,String compareModuleName, String compareLoadLib){
			SnapshotCompareData data=new SnapshotCompareData(expectedDsn, actualDsn,compareModuleName,compareLoadLib);
			snapshotData.add(data);
			return this;
		}
		@Override
		public CompareDSNBuilder setJobDirectory(String directoryName){
			this.jobdirectory=directoryName;
			return this;
		}
		
		public CompareDSNBuilder setAccountInfo(String accountInfo) {
			this.accountInfo = accountInfo;
			return this;
		}
		
		public CompareDSNBuilder setDatasetHQL(String datasetHQL) {
			this.datasetHQL = datasetHQL;
			return this;
		}
		
		public String getOutputFileName(){
			return this.outputFilePath;
		}
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
			if(Strings.isNullOrEmpty(password)){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
			}
			// At least one snapshot entry is needed.
			Preconditions.checkArgument(snapshotData.size() >0, "At least one Compare must be present");
			return new HostRequestMessage(this);
		}
		
	}
	public static class CopyDSNBuilder extends RequestBuilder<CopyDSNBuilder> {
		

		/**
		 * Instantiates a new dataset copy request builder.
		 * 
		 */
		public CopyDSNBuilder() {
			super(RequestType.COPY);
			// Same fixed defaults as CompareDSNBuilder.
			this.inputFilePath="none.xml";
			this.outputFilePath="output.xml";
			this.runtime=RuntimeType.BATCH.name();
		}
	
		public CopyDSNBuilder addCopy(SnapshotCopyData data){
			snapshotData.add(data);
			return this;
		}
		
		public CopyDSNBuilder addCopy(String existing, String copy){
			snapshotData.add(new SnapshotCopyData(existing, copy));
			return this;
		}
		
		public String getOutputFileName(){
			return this.outputFilePath;
		}
		@Override
		public CopyDSNBuilder setJobDirectory(String directoryName){
			this.jobdirectory=directoryName;
			return this;
		}
		
		public CopyDSNBuilder setAccountInfo(String accountInfo) {
			this.accountInfo = accountInfo;
			return this;
		}
		
		public CopyDSNBuilder setDatasetHQL(String datasetHQL) {
			this.datasetHQL = datasetHQL;
			return this;
		}
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
			if(Strings.isNullOrEmpty(password)){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
			}
			Preconditions.checkArgument(snapshotData.size() >0, "At least one Copy must be present");
			return new HostRequestMessage(this);
		}
	}
	
	public static class JobInfoBuilder extends RequestBuilder<JobInfoBuilder> {
		

		/**
		 * Instantiates a new job info request builder.
		 * 
		 */
		public JobInfoBuilder() {
			super(RequestType.JOBINFO);
		}
	
		
		
		public JobInfoBuilder setJobId(String jobId){
			this.jobId=jobId;
			return this;
		}
		
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			// Only the job id is checked; JOBINFO does not require a user or password.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(jobId), "jobId must be set");
			return new HostRequestMessage(this);
		}
		
	}
	public static class SpoolGetBuilder extends RequestBuilder<SpoolGetBuilder> {
		

		/**
		 * Instantiates a new spool get request builder.
		 * 
		 */
		public SpoolGetBuilder() {
			super(RequestType.SPOOLGET);
		}
	
		
		
		public SpoolGetBuilder setSpoolDSN(String jobId){
			spoolDsn=jobId;
			return this;
		}
		public SpoolGetBuilder setSpoolRecordLength(int spoolLrecl){
			this.spoolLrecl=spoolLrecl;
			return this;
		}
		public SpoolGetBuilder setSpoolFirstLine(int spoolFirstline){
			this.spoolFirstline=spoolFirstline;
			return this;
		}
		public SpoolGetBuilder setSpoolLineCount(int spoolLinecount){
			this.spoolLinecount=spoolLinecount;
			return this;
		}
		
		
		
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(this.spoolDsn), "spoolDsn must be set");
			Preconditions.checkArgument(this.spoolLrecl>0, "spoollrecl must be greater than 0");
			Preconditions.checkArgument(this.spoolFirstline>0, "spoolFirstline must be greater than 0");
			Preconditions.checkArgument(this.spoolLinecount>0, "spoolLinecount must be greater than 0");
			
			return new HostRequestMessage(this);
		}
		
	}
	
	public static class GetVersionBuilder extends RequestBuilder<GetVersionBuilder> {
		

		/**
		 * Instantiates a new get version request builder.
		 * 
		 */
		public GetVersionBuilder() {
			super(RequestType.GETVERS);
		}
	
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			// No checks.
			return new HostRequestMessage(this);
		}
		
	}
	
	public static class GetSysinfoBuilder extends RequestBuilder<GetSysinfoBuilder> {
		

		/**
		 * Instantiates a new system info request builder.
		 * 
		 */
		public GetSysinfoBuilder() {
			super(RequestType.SYSINFO);
		}
	
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			return new HostRequestMessage(this);
		}
		
	}
	
	public static class VerifyDatasetBuilder extends RequestBuilder<VerifyDatasetBuilder> {
		

		/**
		 * Instantiates a new dataset verify request builder.
		 * 
		 */
		public VerifyDatasetBuilder() {
			super(RequestType.VERIFY);
			// Runtime is fixed to BATCH.
			this.runtime=RuntimeType.BATCH.name();
		}
		public VerifyDatasetBuilder setDatasetName(String datasetName){
			this.datasetName=datasetName;
			return this;
		}
		@Override
		public VerifyDatasetBuilder setJobDirectory(String directoryName){
			this.jobdirectory=directoryName;
			return this;
		}
		public VerifyDatasetBuilder setOutputFilePath(String path){
			this.outputFilePath=path;
			return this;
		}
		
		

		public VerifyDatasetBuilder setAccountInfo(String accountInfo) {
			this.accountInfo = accountInfo;
			return this;
		}
		
		public VerifyDatasetBuilder setDatasetHQL(String datasetHQL) {
			this.datasetHQL = datasetHQL;
			return this;
		}
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
			if(Strings.isNullOrEmpty(password)){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
			}

			return new HostRequestMessage(this);
		}
		
	}
	
	public static class ReadDatasetBuilder extends RequestBuilder<ReadDatasetBuilder> {
		

		/**
		 * Instantiates a new dataset read request builder.
		 * 
		 */
		public ReadDatasetBuilder() {
			super(RequestType.IMPFILE);
			this.runtime=RuntimeType.BATCH.name();
			// The first record defaults to 1, which serialize writes as impskip 0.
			this.spoolFirstline=1;
		}
		
		public ReadDatasetBuilder setEncodingType(FTPHostClient.EncodingType writeType){
			this.encodingType=writeType;
			return this;
		}
		
		public ReadDatasetBuilder setCodePage(String codepage){
			this.codepage=codepage;
			return this;
		}
	
		public ReadDatasetBuilder setDatasetName(String datasetName){
			// A member in parentheses is split off, e.g. A.B(MEM) gives dataset A.B and member
			// MEM; a name without parentheses clears any earlier member.
			if(!datasetName.contains("(")) {
				this.datasetName=datasetName;
				this.mainSource=null;
			} else {
				this.mainSource=StringUtils.substringBetween(datasetName, "(", ")");
				this.datasetName=StringUtils.substringBefore(datasetName, "(");
			}
			return this;
		}
		@Override
		public ReadDatasetBuilder setJobDirectory(String directoryName){
			this.jobdirectory=directoryName;
			return this;
		}
		public ReadDatasetBuilder setOutputFilePath(String path){
			this.outputFilePath=path;
			return this;
		}
		public ReadDatasetBuilder setInputFilePath(String path){
			this.inputFilePath=path;
			return this;
		}
		public ReadDatasetBuilder setNumberOfRecords(int records){
			this.spoolLinecount=records;
			return this;
		}
		public ReadDatasetBuilder setFirstRecord(int first){
			// A zero or negative first record is rejected with IllegalArgumentException.
			Preconditions.checkArgument(first>0,"First record must be >0");
			this.spoolFirstline=first;
			return this;
		}
		
		

		public ReadDatasetBuilder setAccountInfo(String accountInfo) {
			this.accountInfo = accountInfo;
			return this;
		}
		
		public ReadDatasetBuilder setDatasetHQL(String datasetHQL) {
			this.datasetHQL = datasetHQL;
			return this;
		}
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
			if(Strings.isNullOrEmpty(password)){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
			}

			return new HostRequestMessage(this);
		}
		
	}
public static class WriteDatasetBuilder extends RequestBuilder<WriteDatasetBuilder> {
		

		/**
		 * Instantiates a new dataset write request builder.
		 * 
		 */
		public WriteDatasetBuilder() {
			// Runtime is fixed to BATCH; the allocation values stay 0 and the enum fields null
			// unless set.
			super(RequestType.EXPFILE);
			this.runtime=RuntimeType.BATCH.name();
		}
		
		public WriteDatasetBuilder setEncodingType(FTPHostClient.EncodingType writeType){
			this.encodingType=writeType;
			return this;
		}
		
		public WriteDatasetBuilder setCodePage(String codepage){
			this.codepage=codepage;
			return this;
		}
	
		public WriteDatasetBuilder setDatasetName(String datasetName){
			this.datasetName=datasetName;
			return this;
		}
		@Override
		public WriteDatasetBuilder setJobDirectory(String directoryName){
			this.jobdirectory=directoryName;
			return this;
		}
		public WriteDatasetBuilder setOutputFilePath(String path){
			this.outputFilePath=path;
			return this;
		}
		public WriteDatasetBuilder setRecordLength(int recordLength) {
			this.recordLength=recordLength;
			return this;
		}
		
		public WriteDatasetBuilder setBlockSize(int blockSize) {
			this.blockSize=blockSize;
			return this;
		}
		
		public WriteDatasetBuilder setVolumnName(String volumnName) {
			this.volumnName=volumnName;
			return this;
		}
		
		public WriteDatasetBuilder setUnitName(String unitName) {
			this.unitName=unitName;
			return this;
		}
		public WriteDatasetBuilder setUnitType(WriteRemoteFileComponent.UnitType unitType) {
			this.unitType=unitType;
			return this;
		}
		
		public WriteDatasetBuilder setPrimaryAllocation(int primaryAllocation) {
			this.primaryAllocation=primaryAllocation;
			return this;
		}
		
		public WriteDatasetBuilder setSecondaryAllocation(int secondaryAllocation) {
			this.secondaryAllocation=secondaryAllocation;
			return this;
		}
		
		public WriteDatasetBuilder setDirectoryBlockCount(int directoryBlockCount) {
			this.directoryBlockCount=directoryBlockCount;
			return this;
		}
		public WriteDatasetBuilder setDatasetType(WriteRemoteFileComponent.DatasetType datasetType) {
			this.datasetType=datasetType;
			return this;
		}
		
		public WriteDatasetBuilder setMemberName(String memberName) {
			this.memberName=memberName;
			return this;
		}
		
		public WriteDatasetBuilder setDisposition(WriteRemoteFileComponent.DispositionType disposition) {
			this.disposition=disposition;
			return this;
		}
		public WriteDatasetBuilder setRecordFormat(String format) {
			this.recordFormat=format;
			return this;
		}
		
		
		public WriteDatasetBuilder setAccountInfo(String accountInfo) {
			this.accountInfo = accountInfo;
			return this;
		}
		
		public WriteDatasetBuilder setDatasetHQL(String datasetHQL) {
			this.datasetHQL = datasetHQL;
			return this;
		}
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
			if(Strings.isNullOrEmpty(password)){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
			}

			return new HostRequestMessage(this);
		}
		
	}
	
public static class GetInfoDatasetBuilder extends RequestBuilder<HostRequestMessage.GetInfoDatasetBuilder> {
		

		/**
		 * Instantiates a new dataset info request builder.
		 * 
		 */
		public GetInfoDatasetBuilder() {
			super(RequestType.DSNINFO);
			this.runtime=RuntimeType.BATCH.name();
		}
		public GetInfoDatasetBuilder setDatasetName(String datasetName){
			this.datasetName=datasetName;
			return this;
		}
		
		public GetInfoDatasetBuilder setSocketType(IEnvironment.SocketType socketType) {
			this.socketType = socketType;
			return this;
		}
		
		
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			// socketType must be set before build, as isHCI is called on it; for HCI sockets the
			// credential checks are skipped.
			if(!this.socketType.isHCI()){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
				if(Strings.isNullOrEmpty(password)){
					Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
				}
			}
			
			return new HostRequestMessage(this);
		}
		
	}
	
	public static class JobSubmitBuilder extends RequestBuilder<JobSubmitBuilder> {
		
		/**
		 * Instantiates a new job submit request builder.
		 * 
		 */
		public JobSubmitBuilder() {
			super(RequestType.EXECUTE);
			// Starts in JOB mode; setDatasetName switches to JOBSUB.
			this.runtime=RuntimeType.JOB.name();
		}
		public JobSubmitBuilder setJobDefinition(String jobDefinition){
			this.references.clear();
			// Replaces the references with one reference holding the whole job definition.
			this.references.add(new Reference("", jobDefinition,Collections.emptyList()));
			return this;
		}

		
		public JobSubmitBuilder setAccountInfo(String accountInfo) {
			this.accountInfo = accountInfo;
			return this;
		}
		
		public JobSubmitBuilder setDatasetHQL(String datasetHQL) {
			this.datasetHQL = datasetHQL;
			return this;
		}
		
		public JobSubmitBuilder setSystemUserId(String systemUserId){
			this.systemUserId=systemUserId;
			return this;
		}
		
		public JobSubmitBuilder setDatasetName(String datasetName) {
			// Switching to JOBSUB drops any job definition set before.
			this.references.clear();
			this.runtime=RuntimeType.JOBSUB.name();
			this.datasetName = datasetName;
			return this;
		}
		
		/**
		 * Build the host request message.
		 */
		@Override
		public HostRequestMessage build() {
			Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
			if(Strings.isNullOrEmpty(password)){
				Preconditions.checkArgument(!Strings.isNullOrEmpty(certificate), "Password or certificate must be set");
			}
			// JOB mode requires a reference with non-empty raw JCL.
			if(this.runtime == RuntimeType.JOB.name()){
				Preconditions.checkArgument(!this.references.isEmpty(), "JobDefinition must be set");
				Preconditions.checkArgument(!Strings.isNullOrEmpty(this.references.get(0).getRawJCL()), "JobDefinition must be set");
			} else if (this.runtime == RuntimeType.JOBSUB.name()){
				// JOBSUB mode requires a non-empty dataset name.
				Preconditions.checkArgument(!this.datasetName.isEmpty(), "File/DatasetName must be set");	
			}
			return new HostRequestMessage(this);
		}
	}

}
