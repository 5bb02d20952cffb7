/*
 * Models one host request in the 3.3 XML layout and converts it to and from text. A per-operation
 * builder collects settings and checks them in build(), and the private constructor copies them
 * into a HostRequestMessageV33. serialize writes an XATZREQ root holding an xatz_request element
 * whose children depend on the RequestType. parse reads such text back through the builder that
 * matches its operation. Each operation's element names appear in both switches, so a change to
 * one usually needs the matching change in the other; parse throws for DBRMEXTR and TABLECPY.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.ast.ISnapshotData;
import com.elnetec.xatester.xaunit.data.CompareRule;
import com.elnetec.xatester.xaunit.data.Mockup;
import com.elnetec.xatester.xaunit.data.SnapshotCompareData;
import com.elnetec.xatester.xaunit.data.SnapshotCopyData;
import com.elnetec.xatester.xaunit.data.SnapshotCopyTablesData;
import com.elnetec.xatester.xaunit.execution.CCLevelType;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.elnetec.xatester.xaunit.execution.Reference;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Path;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * This is version 3.3 of the Host Request Message XML format. Anyone using the HostRequestMessageV33.Builder classes
 * is implicitly using version V33 of the format.
 *
 */
public class HostRequestMessageV33 implements IHostRequestMessage {

    /**
     * Because this is NO_NAMESPACE, elements created with it and elements created without a
     * namespace (sql, jobid, snapshot children) are the same, and getChild lookups find either.
     */
    public static final Namespace NAMESPACE = Namespace.NO_NAMESPACE;

    private final String userId;
    private final String runtime;
    private final String password;

    private final String inputFilePath;
    private final String outputFilePath;

    /**
     * Not final: setCallbackIp and setCallbackPort can still change the callback address after
     * build, and serialize writes the current values.
     */
    private Optional<String> callbackIp = Optional.absent();

    /**
     * -1 means no port; serialize writes any value of zero or below as empty text.
     */
    private int callbackPort = -1;
    
    private final LoglevelType loglevel;

    private final String mainSource;
    private final List<String> sources = new ArrayList<String>();

    private final String mainLoad;
    private final List<String> loads = new ArrayList<String>();

    private final String mainDbrm;
    private final List<String> dbrms = new ArrayList<String>();

    /**
     * EXECUTE and LISTCOPY use only the first entry (see getMemberName); EXTRACT sends every entry
     * as a copybook name.
     */
    private final List<String> memberNames = new ArrayList<String>();

    private final List<ISnapshotData> snapshotData = new ArrayList<ISnapshotData>();
    private final List<IReference> references = new ArrayList<IReference>();
    private final List<IReference> preReferences = new ArrayList<IReference>();
    private final Map<Mockup, String> mockups = new HashMap<Mockup, String>();
    private final List<String> datasetsToDelete = new ArrayList<String>();

    private final boolean containsStaticSubmodule;
    private final String cicsApplicationId;
    private final String cicsChannel;

    private final String db2Id;
    private final String db2Plan;
    private final String db2Db;

    private final String callinterface;
    private final boolean rollback;
    private final boolean debug;
    private final boolean codecoverage;
    private final String ccIp;
    private final int ccPort;
    private final String ccId;

    private final String ccTag;
    private final String ccPath;
    private final CCLevelType ccLevel;

    /**
     * The only EXECUTE, TEST, COMPARE and COPY setting that setJobDirectory can replace after
     * build; it is written as-is, without nullToEmpty.
     */
    private String jobdirectory;

    // for the JOBINFO request type
    private final String jobId;

    /**
     * When true, createMockups adds a mocktype element with text R ahead of the mockup entries.
     */
    private final boolean recordInput;

    private final RequestType type;
    private final boolean postSql;

    /**
     * Spool dataset, record length, first line and line count, used only by SPOOLGET;
     * SpoolGetBuilder requires all three numbers to be above zero.
     */
    protected String spoolDsn;
    protected int spoolLrecl;
    protected int spoolFirstline;
    protected int spoolLinecount;

    private final boolean amode24;

    /**
     * Sent only for EXTRACT; RequestBuilder starts it as true.
     */
    private final boolean copyrepledit;

    private final String jobName;
    private final String accountInfo;
    private final String datasetHQL;
    private String certificate;

    /**
     * Copies the builder's settings. Lists, the mockup map and the dataset set go into this
     * object's own collections, so later builder calls do not change an already built message; the
     * element objects themselves are shared.
     */
    private HostRequestMessageV33(RequestBuilder<?> builder) {
        this.callbackIp = builder.callbackIp;
        this.callbackPort = builder.callbackPort;
        this.cicsApplicationId = builder.cicsApplicationId;
        this.cicsChannel = builder.cicsChannel;

        this.mainLoad = builder.mainLoad;
        this.loads.addAll(builder.compileLoads);

        this.mainSource = builder.mainSource;
        this.sources.addAll(builder.compileSources);
        this.mainDbrm = builder.mainDbrm;
        this.dbrms.addAll(builder.dbrms);

        this.inputFilePath = builder.inputFilePath;
        this.outputFilePath = builder.outputFilePath;

        this.memberNames.addAll(builder.memberNames);
        this.snapshotData.addAll(builder.snapshotData);
        this.references.addAll(builder.references);
        this.preReferences.addAll(builder.preReferences);
        this.mockups.putAll(builder.mockups);
        // The builder holds these in a HashSet, so duplicate dataset names collapse to one, and
        // deldsns follows the set's iteration order rather than the order of addDatasetToDelete
        // calls.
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
        this.debug = builder.debug;
        this.containsStaticSubmodule = builder.containsStaticSubmodule;
        this.codecoverage = builder.codecoverage;
        this.ccId = builder.ccId;
        this.ccIp = builder.ccIp;
        this.ccPort = builder.ccPort;
        this.ccLevel = builder.ccLevel;
        this.ccPath = builder.ccPath;
        this.ccTag = builder.ccTag;
        this.loglevel = builder.loglevel;

        // for the JOBINFO request type
        this.jobId = builder.jobId;
        this.recordInput = builder.recordInput;
        this.postSql = builder.postSql;
        this.spoolDsn = builder.spoolDsn;
        this.spoolFirstline = builder.spoolFirstline;
        this.spoolLinecount = builder.spoolLinecount;
        this.spoolLrecl = builder.spoolLrecl;

        this.amode24 = builder.amode24;

        this.copyrepledit = builder.copyrepledit;

        this.jobName = builder.jobName;
        this.accountInfo = builder.accountInfo;
        this.datasetHQL = builder.datasetHQL;
    }

    /**
     * Returns the fixed text XXX when the caller excludes the password or none is set, so output
     * from serialize(false) carries no password.
     */
    private String getEncodedPassword(boolean includePassword) {
        if (!includePassword || password == null) {
            return "XXX";
        }
        // The password is Base64-encoded using the platform default charset; parse decodes the
        // xpassword text the same way before passing it to setPassword, so a parsed message holds
        // the plain password.
        return Base64.encodeBase64String(password.getBytes());
    }

    /**
     * Builds the document in one pass: the common header, the optional callback, account and
     * dataset qualifier elements, then a block chosen by type, and finally the printed text. Child
     * order follows the order of the addContent calls, so reordering them changes the XML.
     */
    @Override
	public String serialize(boolean includePassword) {
        Element root = new Element("XATZREQ", NAMESPACE);

        Element req = new Element("xatz_request", NAMESPACE);
        root.addContent(req);
        // Every operation starts with these four children. An unset userid is written as empty
        // text, operation is the enum constant name that parse passes to RequestType.valueOf, and
        // runat is always DAY.
        req.addContent(new Element("userid", NAMESPACE).setText(Strings.nullToEmpty(userId)))
                .addContent(new Element("xpassword", NAMESPACE).setText(getEncodedPassword(includePassword)))
                .addContent(new Element("operation", NAMESPACE).setText(type.name()))
                .addContent(new Element("runat", NAMESPACE).setText("DAY"));;

		// Written in lower case: VERBOSE becomes verbose, and parse upper-cases it again before
		// LoglevelType.valueOf.
		if (loglevel != null) {
			req.addContent(new Element("loglevel", NAMESPACE).setText(loglevel.name().toLowerCase()));
		}
        // Callback elements appear only when an address is present. A port of zero or below, such
        // as the -1 default, becomes empty text, which parse skips through isNullOrEmpty.
        if (callbackIp.isPresent()) {
            req.addContent(new Element("callbackip", NAMESPACE).setText(callbackIp.isPresent() ? callbackIp.get() : ""))
                    .addContent(new Element("callbackport", NAMESPACE).setText(callbackPort > 0 ? Integer.toString(callbackPort) : ""));
        }
        
        // Account info and the dataset qualifier are each written only when non-null and
        // non-empty.
        if (this.accountInfo != null && this.accountInfo.length() > 0) {
        	req.addContent(new Element("accountinfo", NAMESPACE).setText(this.accountInfo));
        }
        
        if (this.datasetHQL != null && this.datasetHQL.length() > 0) {
        	req.addContent(new Element("datasetHQL", NAMESPACE).setText(this.datasetHQL));
        }
        
        // The case label alone decides which elements follow the header. Each constant has a case,
        // so the default branch only throws for a type added to the enum without one.
        switch (type) {
            // A job name is added for both EXECUTE runtimes whenever one is set.
            case EXECUTE:
                if (!Strings.isNullOrEmpty(jobName)) {
                    req.addContent(new Element("jobname", NAMESPACE).setText(jobName));
                }

                // runtime must hold a RuntimeType name here: valueOf throws NullPointerException
                // for null and IllegalArgumentException for any other text. A JOB runtime sends
                // only runtime and the raw JCL as refs.
                if (RuntimeType.valueOf(runtime) == RuntimeType.JOB) {
                    req.addContent(new Element("runtime", NAMESPACE).setText(runtime));
                    req.addContent(createReferences());
                } else {
                    // Module execution sends these fields every time, with null strings written as
                    // empty text. parse reads them without checking for them, so members needs at
                    // least one membername and loads needs its mainload.
                    req.addContent(new Element("inputfilepath", NAMESPACE).setText(Strings.nullToEmpty(inputFilePath)))
                            .addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)))
                            .addContent(new Element("runtime", NAMESPACE).setText(Strings.nullToEmpty(runtime)))
                            .addContent(new Element("callinterface", NAMESPACE).setText(Strings.nullToEmpty(callinterface)))
                            .addContent(new Element("applid", NAMESPACE).setText(Strings.nullToEmpty(cicsApplicationId)))
                            .addContent(new Element("db2plan", NAMESPACE).setText(Strings.nullToEmpty(db2Plan)))
                            .addContent(new Element("db2id", NAMESPACE).setText(Strings.nullToEmpty(db2Id)))
                            .addContent(new Element("rollback", NAMESPACE).setText(Boolean.toString(rollback)))
                            .addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory))
                            .addContent(new Element("debug", NAMESPACE).setText(Boolean.toString(debug)))
                            .addContent(new Element("amode24", NAMESPACE).setText(Boolean.toString(amode24)))
                            .addContent(createMembers())
                            .addContent(createLoads());

                    // The channel is optional, and parse passes a missing one to setCicsChannel as
                    // null.
                    if (!Strings.isNullOrEmpty(cicsChannel)) {
                        req.addContent(new Element("channel", NAMESPACE).setText(Strings.nullToEmpty(cicsChannel)));
                    }
                    // The dbrms block is tied to mainDbrm. Without a main DBRM library no DBRM
                    // entries are sent, and parse then sets the main DBRM library to null.
                    if (!Strings.isNullOrEmpty(mainDbrm)) {
                        req.addContent(createDbrms());
                    }
                    // refs and prerefs are written only when their lists are non-empty; parse
                    // checks for each element before reading it.
                    if (!references.isEmpty()) {
                        req.addContent(createReferences());
                    }
                    if (!preReferences.isEmpty()) {
                    	req.addContent(createPreReferences());
                    }

                    // Without mockups, the mockups element is left out, and parse then keeps the
                    // builder defaults for recordInput and containsStaticSubmodule.
                    if (!mockups.isEmpty()) {
                        req.addContent(createMockups());
                    }
                    if (!snapshotData.isEmpty()) {
                        req.addContent(createSnapshot());
                    }
                    // Coverage settings are grouped here. cctag is empty text when unset, cclevel
                    // comes from ccLevel.getValue() (RequestBuilder starts it as LINE), and ccpath
                    // is added only when non-empty.
                    if (codecoverage) {
                        req.addContent(new Element("codecoverage", NAMESPACE).setText(Boolean.toString(codecoverage)))
                                .addContent(new Element("ccip", NAMESPACE).setText(ccIp))
                                .addContent(new Element("ccport", NAMESPACE).setText(Integer.toString(ccPort)))
                                .addContent(new Element("ccid", NAMESPACE).setText(ccId))
                                .addContent(new Element("cctag", NAMESPACE).setText(Strings.nullToEmpty(ccTag)))
                                .addContent(new Element("cclevel", NAMESPACE).setText(Strings.nullToEmpty(ccLevel.getValue())));
                        if (!Strings.isNullOrEmpty(ccPath)) {
                            req.addContent(new Element("ccpath", NAMESPACE).setText(ccPath));
                        }
                    }
                    // Each dataset to delete becomes one dldsn child of deldsns, and parse adds
                    // them back one by one through addDatasetToDelete.
                    if (!datasetsToDelete.isEmpty()) {
                        Element delEL = new Element("deldsns", NAMESPACE);
                        for (String dsn : datasetsToDelete) {
                        	delEL.addContent(new Element("dldsn", NAMESPACE).setText(dsn));
                        }
                        req.addContent(delEL);
                    }
                    // Debug also sends ccip and ccport. When code coverage is on too they appear
                    // twice, and getChildText in parse reads the first of each.
                    if (debug) {
                        req.addContent(new Element("ccip", NAMESPACE).setText(ccIp))
                                .addContent(new Element("ccport", NAMESPACE).setText(Integer.toString(ccPort)));
                    }
                    // Present only when postSql is true; parse reads its text with
                    // Boolean.parseBoolean.
                    if (postSql) {
                        req.addContent(new Element("sql").setText("true"));
                    }
                }
                break;
            // DBRM extraction sends the module name, the main load library with its loads, and the
            // DBRM libraries; createDbrms writes maindbrm, which DBRMExtractBuilder requires.
            case DBRMEXTR:
                req.addContent(createMembers())
                        .addContent(createLoads())
                        .addContent(createDbrms());
                break;
            // Copybook extraction sends the source libraries, every requested copybook name and
            // the copy-replace flag, which is true unless setUseCopyReplace changed it.
            case EXTRACT:
                req.addContent(createSources())
                        .addContent(createMembers())
                        .addContent(new Element("copyrepledit", NAMESPACE).setText(Boolean.toString(copyrepledit)));
                break;
            // Lists copybooks of one component: the sources plus the single member that
            // setComponentName set.
            case LISTCOPY:
                req.addContent(createSources())
                        .addContent(createMembers());
                break;
            // The directory to list travels as a source element, since ListDirBuilder.setDir adds
            // it to the compile sources; mainsource is written from mainSource, which
            // ListDirBuilder never sets.
            case LISTDIR:
                req.addContent(createSources());
                break;
            // TEST sends the execution context and result paths as inputfilepath and
            // outputfilepath, together with the CICS application id, job directory and runtime.
            case TEST:
                req.addContent(new Element("inputfilepath", NAMESPACE).setText(Strings.nullToEmpty(inputFilePath)))
                        .addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)))
                        .addContent(new Element("applid", NAMESPACE).setText(Strings.nullToEmpty(cicsApplicationId)))
                        .addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory))
                        .addContent(new Element("runtime", NAMESPACE).setText(Strings.nullToEmpty(runtime)));
                break;
            // COMPARE and COPY send the same three parts; the snapshot element holds compare or
            // copy entries depending on the builder, and both builders require at least one entry.
            case COMPARE:
                req.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory));
                req.addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)));
                if (!snapshotData.isEmpty()) {
                    req.addContent(createSnapshot());
                }
                break;
            case COPY:
                req.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory));
                req.addContent(new Element("outputfilepath", NAMESPACE).setText(Strings.nullToEmpty(outputFilePath)));
                if (!snapshotData.isEmpty()) {
                    req.addContent(createSnapshot());
                }
                break;
            // TABLECPY always writes a snapshot element, which TableCopyBuilder fills with one
            // dbcopy entry per table name.
            case TABLECPY:
                req.addContent(new Element("jobdirectory", NAMESPACE).setText(jobdirectory))
                        .addContent(new Element("db2id", NAMESPACE).setText(Strings.nullToEmpty(db2Id)))
                        .addContent(createSnapshot());
                break;
            // A version request carries only the common header.
            case GETVERS:
                break;
            // jobid carries the id that JobInfoBuilder requires.
            case JOBINFO:
                req.addContent(new Element("jobid").setText(jobId));
                break;
            // Each spool number is written in decimal with Integer.toString (spoolLinecount 50
            // becomes the text 50), and parse reads it back with Integer.parseInt.
            case SPOOLGET:
                req.addContent(new Element("spooldsn").setText(spoolDsn));
                req.addContent(new Element("spoollrecl").setText(Integer.toString(spoolLrecl)));
                req.addContent(new Element("spoollinecnt").setText(Integer.toString(spoolLinecount)));
                req.addContent(new Element("spoolfromcnt").setText(Integer.toString(spoolFirstline)));
                break;
            default:
                throw new IllegalArgumentException("Type not known:" + type);
        }

        // The compact format sets the text mode to NORMALIZE, which would collapse runs of spaces
        // inside text. TRIM_FULL_WHITE instead drops only whitespace-only text, so inner spacing
        // in values such as ref lines survives.
        Format format = Format.getCompactFormat();
        format.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
        XMLOutputter outputter = new XMLOutputter(format);
        return outputter.outputString(root);
    }

    /**
     * Returns the message's own list, not a copy, so changes made through it appear in later
     * serialize output.
     */
    public List<String> getDatasetsToDelete() {
    	return this.datasetsToDelete;
    }
    
    /**
     * Turns each snapshot entry into a child named after its type in lower case (compare, copy or
     * dbcopy), which parseSnapshots maps back by upper-casing the name. Entries keep list order,
     * and any other type throws IllegalArgumentException.
     */
    private Element createSnapshot() {
        Element membersEl = new Element("snapshot");

        for (ISnapshotData sdata : snapshotData) {

            Element element = new Element(sdata.getType().name().toLowerCase(), NAMESPACE);
            switch (sdata.getType()) {
                case COMPARE:
                    // The casts rely on getType() matching the concrete class, for example COMPARE
                    // always belonging to a SnapshotCompareData.
                    SnapshotCompareData data = (SnapshotCompareData) sdata;
                    element.addContent(new Element("olddsn").setText(data.getExpectedDataset()))
                            .addContent(new Element("newdsn").setText(data.getActualDataset()));
                    // The compare load library and module are written together, and only when a
                    // module name is set; parse uses the module's presence to choose the
                    // four-argument SnapshotCompareData constructor.
                    if (!Strings.isNullOrEmpty(data.getCompareModuleName())) {
                        element.addContent(new Element("compareload").setText(data.getCompareLoadLib()));
                        element.addContent(new Element("comparemodule").setText(data.getCompareModuleName()));
                    }

                    // compareopts is attached before the rules are packed, so it exists even when
                    // no rule produces a line.
                    Element alloptionsEl = new Element("compareopts");
                    element.addContent(alloptionsEl);

                    // excluded fields are packed into compareopt lines of less than 72 characters
                    StringBuilder b = new StringBuilder("excflds=");
                    Iterator<CompareRule> it = data.getCompareRules().iterator();
                    while (it.hasNext()) {
                        CompareRule rule = it.next();
                        switch (rule.getType()) {
                            case EXCLUDE: {
                                // Converts the zero-based inclusive range into a one-based start
                                // and a length, with the comma as the middle element of join:
                                // start 4 and end 7 give add = 5,4.
                                String add = StringUtils.join(rule.getStart() + 1, ",", rule.getEnd() - rule.getStart() + 1);
                                // The first range after the excflds= prefix is appended without a
                                // leading comma.
                                if (b.length() == "excflds=".length()) {
                                    b.append(add);
                                } else {
                                    // A range joins the current line while line length plus range
                                    // length stays below 72, and the comma adds one more
                                    // character: a 60-character line plus a 10-character range
                                    // becomes 71. Otherwise the line is closed as a compareopt and
                                    // a new excflds= line starts with this range.
                                    if (b.length() + add.length() < 72) {
                                        b.append(",").append(add);
                                    } else {
                                        Element optionsEl = new Element("compareopt");
                                        optionsEl.setText(b.toString());
                                        alloptionsEl.addContent(optionsEl);
                                        b = new StringBuilder("excflds=");
                                        b.append(add);
                                    }
                                }
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Support for compare rule type:" + rule.getType() + " is not implemented yest");
                        }
                    }
                    // Flushes the last partial line; a line holding only the prefix is dropped, so
                    // a compare without rules gets an empty compareopts.
                    if (b.length() > "excflds=".length()) {
                        Element optionsEl = new Element("compareopt");
                        optionsEl.setText(b.toString());
                        alloptionsEl.addContent(optionsEl);
                        b = new StringBuilder("excflds=");
                    }
                    // Checked after packing, so ranges that need nine lines throw
                    // IllegalArgumentException and serialize returns no text.
                    Preconditions.checkArgument(alloptionsEl.getChildren().size() <= 8, "Too many excluded fields. The zOS agent cannot handle more than 8 compareopt elements in the request");
                    break;
                // existing becomes copyfrom and copy becomes copyto, matching the order
                // parseSnapshots reads them into SnapshotCopyData.
                case COPY:
                    SnapshotCopyData scData = (SnapshotCopyData) sdata;
                    element.addContent(new Element("copyfrom").setText(scData.getFromDSN()))
                            .addContent(new Element("copyto").setText(scData.getToDSN()));
                    break;
                // Writes table, target database and both schemas; parseSnapshots passes them to
                // SnapshotCopyTablesData as fromschema, toschema, db2db, table.
                case DBCOPY:
                    SnapshotCopyTablesData taData = (SnapshotCopyTablesData) sdata;
                    element.addContent(new Element("table").setText(taData.getTable()))
                            .addContent(new Element("db2db").setText(taData.getToDatabase()))
                            .addContent(new Element("fromschema").setText(taData.getFromSchema()))
                            .addContent(new Element("toschema").setText(taData.getToSchema()));
                    break;
                default:
                    throw new IllegalArgumentException("The snapshot data type is not supported in the host request message. Type:" + sdata.getType());
            }
            membersEl.addContent(element);
        }
        return membersEl;
    }

    /**
     * The no-argument form includes the encoded password.
     */
    @Override
	public String serialize() {
        return serialize(true);
    }

    /**
     * Writes the optional R mocktype, then mockstate (static or dynamic), then one mockup per map
     * entry holding the component name and the mapped file name. Because the map is a HashMap,
     * mockup order in the XML is not the order addMockup was called.
     */
    private Element createMockups() {
        Element membersEl = new Element("mockups");

		if (recordInput) {
			membersEl.addContent(new Element("mocktype").setText("R"));
		}
        membersEl.addContent(new Element("mockstate", NAMESPACE).setText(containsStaticSubmodule ? "static" : "dynamic"));
        
        for (Map.Entry<Mockup, String> entry : mockups.entrySet()) {
        	Mockup data = entry.getKey();
            Element mochupEl = new Element("mockup", NAMESPACE)
                    .addContent(new Element("modulename", NAMESPACE).setText(data.getComponentName()))
                    .addContent(new Element("filename", NAMESPACE).setText(entry.getValue()));
            membersEl.addContent(mochupEl);
        }
        return membersEl;
    }

    /**
     * Each reference's raw JCL is split into lines and every line becomes its own ref element;
     * references without raw JCL add nothing.
     */
    private Element createReferences() {
        Element refsEl = new Element("refs");

        for (IReference reference : references) {
        	
            if (!Strings.isNullOrEmpty(reference.getRawJCL())) {
                // StringUtils.split treats each character of the line separator as a delimiter and
                // merges adjacent ones, so blank JCL lines vanish, and with a CRLF separator both
                // CR and LF split. Trailing blanks are stripped next: the text A, two spaces, a
                // newline, then B yields refs A and B.
                String[] lines = StringUtils.split(reference.getRawJCL(), IOUtils.LINE_SEPARATOR);
                for (String line : lines) {
                    refsEl.addContent(new Element("ref", NAMESPACE).setText(StringUtils.stripEnd(line, " ")));
                }
            }
        }
        return refsEl;
    }

    /**
     * Same splitting and stripping as createReferences, applied to preReferences under prerefs and
     * preref.
     */
    private Element createPreReferences() {
        Element refsEl = new Element("prerefs");

        for (IReference reference : preReferences) {
        	
            if (!Strings.isNullOrEmpty(reference.getRawJCL())) {
                String[] lines = StringUtils.split(reference.getRawJCL(), IOUtils.LINE_SEPARATOR);
                for (String line : lines) {
                    refsEl.addContent(new Element("preref", NAMESPACE).setText(StringUtils.stripEnd(line, " ")));
                }
            }
        }
        return refsEl;
    }

    /**
     * Null member names are written as empty text, so parseMembers returns an empty string, not
     * null, for them.
     */
    private Element createMembers() {
        Element membersEl = new Element("members");

        for (String memberName : memberNames) {
            membersEl.addContent(new Element("membername", NAMESPACE).setText(Strings.nullToEmpty(memberName)));
        }

        return membersEl;
    }

    /**
     * mainsource comes first, then one source per library with null entries as empty text;
     * parseSources reads only the source children, never mainsource.
     */
    private Element createSources() {
        Element element = new Element("sources");
        element.addContent(new Element("mainsource", NAMESPACE).setText(mainSource));

        for (String compileSource : sources) {
            element.addContent(new Element("source", NAMESPACE).setText(Strings.nullToEmpty(compileSource)));
        }

        return element;
    }

    /**
     * Same layout for load libraries. ModuleExecuteBuilder requires mainLoad, and parse reads
     * mainload separately from the load list.
     */
    private Element createLoads() {
        Element element = new Element("loads");
        element.addContent(new Element("mainload", NAMESPACE).setText(mainLoad));

        for (String compileLoad : loads) {
            element.addContent(new Element("load", NAMESPACE).setText(Strings.nullToEmpty(compileLoad)));
        }
        return element;
    }

    /**
     * Same layout for DBRM libraries; callers only reach this when mainDbrm is set or the
     * operation is DBRMEXTR.
     */
    private Element createDbrms() {
        Element element = new Element("dbrms");
        element.addContent(new Element("maindbrm", NAMESPACE).setText(mainDbrm));
        for (String dbrm : dbrms) {
            element.addContent(new Element("dbrm", NAMESPACE).setText(Strings.nullToEmpty(dbrm)));
        }
        return element;
    }

    /**
     * Rebuilds a message by driving the builder for the parsed operation, so that builder's
     * build() checks run again; a missing password in a COMPARE request, for example, throws
     * IllegalArgumentException. JDOM and I/O errors propagate, and a missing xatz_request or
     * operation element ends in NullPointerException.
     */
    public static HostRequestMessageV33 parse(String requestMessage) throws JDOMException, IOException {
        SAXBuilder b = new SAXBuilder();
        // external entities and DTDs are not resolved
        b.setFeature("http://xml.org/sax/features/external-general-entities", false);
        b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        b.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The whole request string is parsed in memory through a StringReader.
        Document d = b.build(new StringReader(requestMessage));
        Element root = d.getRootElement().getChild("xatz_request", NAMESPACE);
        // The operation text must match a RequestType name exactly, case included; otherwise
        // valueOf throws IllegalArgumentException.
        RequestType type = RequestType.valueOf(root.getChildText("operation", NAMESPACE));
        switch (type) {
            case COMPARE: {
                CompareDSNBuilder builder = new CompareDSNBuilder()
                        .setUserId(root.getChildText("userid", NAMESPACE))
                        .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                        .setJobDirectory(root.getChildText("jobdirectory", NAMESPACE));
                // The snapshot list is filled directly through the builder's protected field,
                // which is reachable because both classes are nested here.
                builder.snapshotData.addAll(parseSnapshots(root));
                
                // A missing or empty loglevel leaves the builder's loglevel null, and serialize
                // then writes no loglevel element.
                if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
    				builder.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
    			}
                return builder.build();
            }
            case COPY: {
                CopyDSNBuilder builder = new CopyDSNBuilder()
                        .setUserId(root.getChildText("userid", NAMESPACE))
                        .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                        .setJobDirectory(root.getChildText("jobdirectory", NAMESPACE));
                builder.snapshotData.addAll(parseSnapshots(root));
                if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
    				builder.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
    			}
                return builder.build();
            }
            case EXECUTE:
                // runtime decides between the job-submit builder and the module builder; a missing
                // runtime element makes valueOf throw NullPointerException.
                RuntimeType runtime = RuntimeType.valueOf(root.getChildText("runtime", NAMESPACE));
                if (runtime == RuntimeType.JOB) {
                    // Rejoins the ref lines with the line separator between them and none after
                    // the last, so the job definition becomes one multi-line string; blank lines
                    // dropped during serialize are not restored.
                    StringBuilder b1 = new StringBuilder();
                    List<IReference> refs = parseReferences(root);
                    for (IReference ref : refs) {
                        b1.append(ref.getRawJCL());
                        if (refs.indexOf(ref) != refs.size() - 1) {
                            b1.append(IOUtils.LINE_SEPARATOR);
                        }
                    }
                    JobSubmitBuilder builder = new JobSubmitBuilder()
                            .setUserId(root.getChildText("userid", NAMESPACE))
                            .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                            .setJobDefinition(b1.toString());
                    // Callback port and address are applied only when present, so the builder
                    // keeps -1 and an absent Optional otherwise.
                    if (!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
                        builder.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
                    }
                    if (!Strings.isNullOrEmpty(root.getChildText("callbackip", NAMESPACE))) {
                        builder.setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)));
                    }
    				if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
    					builder.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
    				}
                    return builder.build();
                } else {
                    // Module execution reads nearly every element serialize writes for it.
                    // parseMembers(root).get(0) needs at least one membername and loads must
                    // exist, while a missing dbrms element gives a null main DBRM library. Only
                    // the first member name is kept, since setMemberName clears the list.
                    ModuleExecuteBuilder builder = new ModuleExecuteBuilder()
                            .setUserId(root.getChildText("userid", NAMESPACE))
                            .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                            .setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
                            .setInputFilePath(root.getChildText("inputfilepath", NAMESPACE))
                            .setOutputFilePath(root.getChildText("outputfilepath", NAMESPACE))
                            .setRuntime(RuntimeType.valueOf(root.getChildText("runtime", NAMESPACE)))
                            .setMemberName(parseMembers(root).get(0))
                            .setMainLoadLibrary(root.getChild("loads", NAMESPACE).getChildText("mainload", NAMESPACE))
                            .setLoadLibraries(parseLoads(root))
                            .setMainDBRMLibrary(root.getChild("dbrms", NAMESPACE) == null ? null : root.getChild("dbrms", NAMESPACE).getChildText("maindbrm", NAMESPACE))
                            .setSnapshotData(parseSnapshots(root))
                            .setDB2Id(root.getChildText("db2id", NAMESPACE))
                            .setDB2Plan(root.getChildText("db2plan", NAMESPACE))
                            .setRollback(Boolean.parseBoolean(root.getChildText("rollback", NAMESPACE)))
                            .setJobDirectory(root.getChildText("jobdirectory", NAMESPACE))
                            .setDebug(Boolean.parseBoolean(root.getChildText("debug", NAMESPACE)))
                            .setAmode24(Boolean.parseBoolean(root.getChildText("amode24", NAMESPACE)))
                            .setCodeCoverage(Boolean.parseBoolean(root.getChildText("codecoverage", NAMESPACE)))
                            .setCodeCoverageIpaddress(root.getChildText("ccip", NAMESPACE))
                            .setCodeCoverageId(root.getChildText("ccid", NAMESPACE))
                            .setCodeCoverageTag(root.getChildText("cctag", NAMESPACE))
                            .setCodeCoverageLevel(CCLevelType.fromValue(root.getChildText("cclevel", NAMESPACE)));
                    // ccport is written only with code coverage or debug; without it the builder
                    // keeps its default port of 0.
                    if (root.getChildText("ccport", NAMESPACE) != null) {
                        builder.setCodeCoveragePort(Integer.parseInt(root.getChildText("ccport", NAMESPACE)));
                    }
                    builder.setCicsApplicationId(root.getChildText("applid", NAMESPACE));
                    builder.setCicsChannel(root.getChildText("channel", NAMESPACE));
                    builder.setCodeCoveragePath(root.getChildText("ccpath", NAMESPACE));
                    // Each dldsn text is added to the builder's set, so repeated names collapse to
                    // one.
                    if (root.getChild("deldsns", NAMESPACE) != null) {
                        for (Element dsnEl : root.getChild("deldsns", NAMESPACE).getChildren("dldsn", NAMESPACE)) {
                            builder.addDatasetToDelete(dsnEl.getText());
                        }
                    }
                    if (!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
                        builder.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
                    }
                    // An empty callinterface element, written when none was set, is skipped here
                    // and callinterface stays null.
                    if (!Strings.isNullOrEmpty(root.getChildText("callinterface"))) {
                        builder.setCallInterface(CallInterfaceType.valueOf(root.getChildText("callinterface")));
                    }
					// An absent mocktype makes recordInput false, and any mockstate other than
					// static makes containsStaticSubmodule false.
					if (root.getChild("mockups", NAMESPACE) != null) {
						Element element = root.getChild("mockups", NAMESPACE);
						builder.setRecordInput("R".equals(element.getChildText("mocktype")));
						builder.setContainsStaticSubModules("static".equals(element.getChildText("mockstate")));
						builder.mockups.putAll(parseMockups(root));
					}

                    // Reference lines come back one Reference per ref element, not one per
                    // original reference.
                    if (root.getChild("refs", NAMESPACE) != null) {
                        builder.references.addAll(parseReferences(root));
                    }
                    if (root.getChild("prerefs", NAMESPACE) != null) {
                    	builder.preReferences.addAll(parsePreReferences(root));
                    }
                    
                    // The sql element's text decides the post-SQL flag, so only the text true
                    // turns it on.
                    if (root.getChild("sql", NAMESPACE) != null) {
                        Element el = root.getChild("sql", NAMESPACE);
                        builder.setPostSQLSelect(Boolean.parseBoolean(el.getText()));
                    }
    				if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
    					builder.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
    				}
                    return builder.build();
                }
            // EXTRACT reads every member name and source library, and the sources element must
            // exist. copyrepledit is not read, so the builder default of true applies.
            case EXTRACT:
                CopybookExtractBuilder builder = new CopybookExtractBuilder()
                        .setUserId(root.getChildText("userid", NAMESPACE))
                        .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                        .setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
                        .addSourceLibraries(parseSources(root))
                        .setMainSourceLibrary(root.getChild("sources").getChildText("mainsource"))
                        .addCopybookNames(parseMembers(root));
                if (!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
                    builder.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
                }
                if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
                    builder.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
                }
                return builder.build();
            // The first member name becomes the component, and a members element without a
            // membername throws IndexOutOfBoundsException.
            case LISTCOPY:
                CopybookListBuilder builder2 = new CopybookListBuilder()
                    .setUserId(root.getChildText("userid", NAMESPACE))
                    .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                    .setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
                    .setComponentName(parseMembers(root).get(0))
                    .setSourceLibraries(parseSources(root))
                    .setMainSourceLibrary(root.getChild("sources").getChildText("mainsource"));
                if (!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
                    builder2.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
                }
                if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
                    builder2.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
                }
                return builder2.build();
            // The directory is the first source element; a sources element with no source throws
            // IndexOutOfBoundsException.
            case LISTDIR:
                ListDirBuilder builder3 = new ListDirBuilder()
                    .setUserId(root.getChildText("userid", NAMESPACE))
                    .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                    .setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
                    .setDir(parseSources(root).get(0));
                if (!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
                    builder3.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
                }
                if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
                    builder3.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
                }
                return builder3.build();
            // TEST maps inputfilepath and outputfilepath back to the execution context and result
            // paths, which TestExecutionBuilder requires to be non-empty.
            case TEST:
                TestExecutionBuilder builder4 = new TestExecutionBuilder()
                        .setUserId(root.getChildText("userid", NAMESPACE))
                        .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                        .setExecutionContextPath(root.getChildText("inputfilepath", NAMESPACE))
                        .setExecutionResultPath(root.getChildText("outputfilepath", NAMESPACE))
                        .setRuntime(RuntimeType.valueOf(root.getChildText("runtime", NAMESPACE)))
                        .setCallbackIp(Optional.fromNullable(root.getChildText("callbackip", NAMESPACE)))
                        .setCicsApplicationId(root.getChildText("applid", NAMESPACE))
                        .setJobDirectory(root.getChildText("jobdirectory", NAMESPACE));
                if (!Strings.isNullOrEmpty(root.getChildText("callbackport", NAMESPACE))) {
                    builder4.setCallbackPort(Integer.parseInt(root.getChildText("callbackport", NAMESPACE)));
                }
                if (!Strings.isNullOrEmpty(root.getChildText("loglevel", NAMESPACE))) {
                    builder4.setlogLevel(LoglevelType.valueOf(root.getChildText("loglevel", NAMESPACE).toUpperCase()));
                }
                return builder4.build();
            // Only the credentials and jobid are read; loglevel and callback elements are ignored
            // for this operation.
            case JOBINFO:
                JobInfoBuilder builder5 = new JobInfoBuilder()
                        .setUserId(root.getChildText("userid", NAMESPACE))
                        .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                        .setJobId(root.getChildText("jobid"));
                return builder5.build();
            // Integer.parseInt throws NumberFormatException when a counter is missing or not a
            // number, and values of zero or below then fail SpoolGetBuilder.build.
            case SPOOLGET:
                SpoolGetBuilder builder6 = new SpoolGetBuilder()
                    .setUserId(root.getChildText("userid", NAMESPACE))
                    .setPassword(decodePassword(root.getChildText("xpassword", NAMESPACE)))
                    .setSpoolDSN(root.getChildText("spooldsn", NAMESPACE))
                    .setSpoolFirstLine(Integer.parseInt(root.getChildText("spoolfromcnt", NAMESPACE)))
                    .setSpoolLineCount(Integer.parseInt(root.getChildText("spoollinecnt", NAMESPACE)))
                    .setSpoolRecordLength(Integer.parseInt(root.getChildText("spoollrecl", NAMESPACE)));
                return builder6.build();
            // Nothing is read beyond the operation, so the rebuilt message has no user id or
            // password.
            case GETVERS:
                GetVersionBuilder builder7 = new GetVersionBuilder();
                return builder7.build();
            // DBRMEXTR and TABLECPY reach this branch and throw UnsupportedOperationException.
            default:
                throw new UnsupportedOperationException("Type not supported:" + type);
        }
    }

    /**
     * Reverses getEncodedPassword with the platform default charset. A missing xpassword element
     * yields null, which the builders that check the password reject.
     */
    private static String decodePassword(String encoded) {
        return encoded == null ? null : new String(Base64.decodeBase64(encoded));
    }

    /**
     * COMPARE, COPY and DBCOPY snapshots are rebuilt, and an element name that is not a type
     * constant throws.
     */
    private static List<ISnapshotData> parseSnapshots(Element root) {

        // Returns an empty list when no snapshot element exists, so requests without snapshots
        // parse without error.
        List<ISnapshotData> data = new ArrayList<ISnapshotData>();
        Element members = root.getChild("snapshot", NAMESPACE);
        if (members != null) {
            @SuppressWarnings("unchecked")
            Iterator<Element> it = members.getChildren().iterator();
            while (it.hasNext()) {
                Element element = it.next();
                // Upper-casing undoes the lower-casing in createSnapshot, so compare maps to
                // COMPARE; a valid constant that has no case below adds nothing to the list.
                ISnapshotData.Type type = ISnapshotData.Type.valueOf(element.getName().toUpperCase());
                switch (type) {
                    case COMPARE:
                        String datasetName1 = element.getChildText("olddsn", NAMESPACE);
                        String datasetName2 = element.getChildText("newdsn", NAMESPACE);
                        String module = element.getChildText("comparemodule", NAMESPACE);
                        String loadlib = element.getChildText("compareload", NAMESPACE);

                        // Without a compare module the three-argument constructor takes the rules
                        // directly; with one, the rules are added to the list of the module-aware
                        // object.
                        if (Strings.isNullOrEmpty(module)) {
                            data.add(new SnapshotCompareData(datasetName1, datasetName2, HostRequestMessage.parseCompareRules(element)));
                        } else {
                            SnapshotCompareData compareData = new SnapshotCompareData(datasetName1, datasetName2, module, loadlib);
                            compareData.getCompareRules().addAll(HostRequestMessage.parseCompareRules(element));
                            data.add(compareData);
                        }
                        break;
                    case COPY:
                        datasetName1 = element.getChildText("copyfrom", NAMESPACE);
                        datasetName2 = element.getChildText("copyto", NAMESPACE);

                        data.add(new SnapshotCopyData(datasetName1, datasetName2));
                        break;
                    case DBCOPY:
                        data.add(new SnapshotCopyTablesData(element.getChildText("fromschema", NAMESPACE), element.getChildText("toschema", NAMESPACE), element.getChildText("db2db", NAMESPACE), element.getChildText("table", NAMESPACE)));
                        break;
                }
            }
        }
        return data;
    }

    /**
     * Callers must make sure a mockups element exists. Each key is built from the file name as an
     * Eclipse Path plus the module name, and the value is the file name again; when two entries
     * produce equal keys, the later file name wins.
     */
    private static Map<? extends Mockup, ? extends String> parseMockups(Element root) {
        Map<Mockup, String> map = new HashMap<Mockup, String>();
        Element members = root.getChild("mockups", NAMESPACE);
        @SuppressWarnings("unchecked")
        Iterator<Element> it = members.getChildren("mockup", NAMESPACE).iterator();
        while (it.hasNext()) {
            Element element = it.next();
            String name = element.getChildText("modulename");
            String fileName = element.getChildText("filename");
            map.put(Mockup.createWithPath(new Path(fileName), name), fileName);
        }
        return map;
    }

    /**
     * Throws NullPointerException when the sources element is absent; mainsource is read
     * separately by callers.
     */
    private static List<String> parseSources(Element root) {
        List<String> list = new ArrayList<String>();
        Element members = root.getChild("sources", NAMESPACE);
        @SuppressWarnings("unchecked")
        Iterator<Element> it = members.getChildren("source", NAMESPACE).iterator();
        while (it.hasNext()) {
            Element element = it.next();
            list.add(element.getText());
        }
        return list;
    }

    /**
     * Throws NullPointerException when no loads element exists; mainload is not part of the
     * result.
     */
    private static List<String> parseLoads(Element root) {
        List<String> list = new ArrayList<String>();
        Element members = root.getChild("loads", NAMESPACE);
        @SuppressWarnings("unchecked")
        Iterator<Element> it = members.getChildren("load", NAMESPACE).iterator();
        while (it.hasNext()) {
            Element element = it.next();
            list.add(element.getText());
        }
        return list;
    }

    /**
     * Same pattern for dbrm children, with a NullPointerException when the dbrms element is
     * absent.
     */
    private static List<String> parseDBRMs(Element root) {
        List<String> list = new ArrayList<String>();
        Element members = root.getChild("dbrms", NAMESPACE);
        @SuppressWarnings("unchecked")
        Iterator<Element> it = members.getChildren("dbrm", NAMESPACE).iterator();
        while (it.hasNext()) {
            Element element = it.next();
            list.add(element.getText());
        }
        return list;
    }

    /**
     * Keeps document order, so get(0) on the result is the first membername written by
     * createMembers.
     */
    private static List<String> parseMembers(Element root) {
        List<String> list = new ArrayList<String>();
        Element members = root.getChild("members", NAMESPACE);
        @SuppressWarnings("unchecked")
        Iterator<Element> it = members.getChildren("membername", NAMESPACE).iterator();
        while (it.hasNext()) {
            Element element = it.next();
            list.add(element.getText());
        }
        return list;
    }

    /**
     * Wraps each non-empty ref line in its own Reference labelled Raw JCL with no further names.
     * The refs element must exist, since getChildren is called on it directly.
     */
    private static List<IReference> parseReferences(Element root) {
        List<IReference> list = new ArrayList<IReference>();
        Element members = root.getChild("refs", NAMESPACE);
        @SuppressWarnings("unchecked")
        List<Element> children = members.getChildren("ref", NAMESPACE);
        for (Element refEl : children) {
            // Empty ref elements are skipped, so they do not produce empty references.
            if (!Strings.isNullOrEmpty(refEl.getText())) {
                Reference ref = new Reference("Raw JCL", refEl.getText(), Collections.<String>emptyList());
                list.add(ref);
            }
        }
        return list;
    }

    /**
     * Same as parseReferences for prerefs and preref; callers check that prerefs exists first.
     */
    private static List<IReference> parsePreReferences(Element root) {
        List<IReference> list = new ArrayList<IReference>();
        Element members = root.getChild("prerefs", NAMESPACE);
        @SuppressWarnings("unchecked")
        List<Element> children = members.getChildren("preref", NAMESPACE);
        for (Element refEl : children) {
            if (!Strings.isNullOrEmpty(refEl.getText())) {
                Reference ref = new Reference("Raw JCL", refEl.getText(), Collections.<String>emptyList());
                list.add(ref);
            }
        }
        return list;
    }

    /**
     * A port of zero or below is later written as empty text.
     */
    public void setCallbackPort(int callbackPort) {
        this.callbackPort = callbackPort;
    }

    /**
     * Optional.of throws NullPointerException for a null address.
     */
    public void setCallbackIp(String callbackIp) {
        this.callbackIp = Optional.of(callbackIp);
    }

	public String getUserId() {
        return this.userId;
    }

	public String getPassword() {
        return this.password;
    }

	public String getInputFilePath() {
        return this.inputFilePath;
    }

    @Override
	public String getOutputFilePath() {
        return this.outputFilePath;
    }

	public Optional<String> getCallbackIp() {
        return this.callbackIp;
    }

	public int getCallbackPort() {
        return this.callbackPort;
    }

	/**
	 * Collection getters return the message's live lists and map, not copies, so changes made
	 * through them reach serialize.
	 */
	public List<String> getSources() {
        return this.sources;
    }

	public List<String> getLoads() {
        return this.loads;
    }

	/**
	 * Returns the first member name, or null when the list is empty.
	 */
	public String getMemberName() {
        return this.memberNames.size() > 0 ? this.memberNames.get(0) : null;
    }

	public List<String> getMemberNames() {
        return this.memberNames;
    }

	public String getCicsApplicationId() {
        return this.cicsApplicationId;
    }

	public RequestType getType() {
        return this.type;
    }

	public String getRuntime() {
        return this.runtime;
    }

	public String getCallinterface() {
        return this.callinterface;
    }

	public String getDb2Id() {
        return this.db2Id;
    }

	public String getDb2Plan() {
        return this.db2Plan;
    }

	public boolean isRollback() {
        return this.rollback;
    }

	public boolean isDebug() {
        return this.debug;
    }

	public String getJobdirectory() {
        return this.jobdirectory;
    }

	public Map<Mockup, String> getMockups() {
        return this.mockups;
    }

	public List<IReference> getReferences() {
        return this.references;
    }

	public List<ISnapshotData> getSnapshotData() {
        return this.snapshotData;
    }

	public boolean isContainsStaticSubmodule() {
        return this.containsStaticSubmodule;
    }

	public String getCcId() {
        return this.ccId;
    }

	public int getCcPort() {
        return ccPort;
    }

	public String getCcIp() {
        return this.ccIp;
    }

	public boolean isCodecoverage() {
        return this.codecoverage;
    }

	public CCLevelType getCcLevel() {
        return this.ccLevel;
    }

	public String getCcTag() {
        return this.ccTag;
    }

	public String getMainDbrm() {
        return this.mainDbrm;
    }

	public String getDb2Db() {
        return this.db2Db;
    }

	public String getMainLoad() {
        return this.mainLoad;
    }

	public String getMainSource() {
        return this.mainSource;
    }

	public List<String> getDbrms() {
        return this.dbrms;
    }

	public LoglevelType getLoglevel() {
        return this.loglevel;
    }

	public String getJobId() {
        return this.jobId;
    }

    /**
     * Replaces the job directory after build; the next serialize call writes the new value.
     */
    @Override
	public void setJobDirectory(String jobdirectory) {
        this.jobdirectory = jobdirectory;
    }

	public List<IReference> getPreReferences() {
		return this.preReferences;
	}

    public boolean isRecordInput() {
        return recordInput;
    }

    public boolean isPostSql() {
        return postSql;
    }

    public String getSpoolDsn() {
        return spoolDsn;
    }

    public int getSpoolFirstline() {
        return spoolFirstline;
    }

    public int getSpoolLinecount() {
        return spoolLinecount;
    }

    public int getSpoolLrecl() {
        return spoolLrecl;
    }

    public boolean isAmode24() {
        return amode24;
    }
    
    /**
     * References always travel inline as ref and preref lines, so the file-name and line accessors
     * below throw UnsupportedOperationException.
     */
    @Override
	public boolean isReferencesAsFile() {
		return false;
	}
	
    @Override
	public boolean isPreReferencesAsFile() {
		return false;
	}
	
    @Override
	public String getReferenceFileName() {
		throw new UnsupportedOperationException("Not supported");
	}
	
    @Override
	public String getPreReferenceFileName() {
		throw new UnsupportedOperationException("Not supported");
	}
	
    @Override
	public List<String> getReferenceLines() {
		throw new UnsupportedOperationException("Not supported");
	}
	
    @Override
	public List<String> getPreReferenceLines() {
		throw new UnsupportedOperationException("Not supported");
	}
    
    @Override
    public String getAccountInfo() {
    	return this.accountInfo;
    }

    @Override
    public String getDatasetHQL() {
    	return this.datasetHQL;
    }

    /**
	 * Describes the supported call interface modes for execution
	 *
	 */
    public enum CallInterfaceType {
        /**
         * The constant name is what serialize writes as callinterface and parse passes to valueOf;
         * NONE is never stored, because setCallInterface returns early for it.
         */
        CALL,
        CICS,
        CICSCALL,
        CICSLINK,
        BYREF,
        NONE;
    }

    /**
	 * Builder for COMPARE requests that compare expected and actual datasets.
	 *
	 */
    public static class CompareDSNBuilder extends RequestBuilder<CompareDSNBuilder> {
        /**
         * Presets both paths and a BATCH runtime; COMPARE serialization sends only the output
         * path, and a parsed message gets it back from this default.
         */
        public CompareDSNBuilder() {
            super(RequestType.COMPARE);
            this.inputFilePath = "none.xml";
            this.outputFilePath = "output.xml";
            this.runtime = RuntimeType.BATCH.name();
        }

        public CompareDSNBuilder addCompare(SnapshotCompareData data) {
            this.snapshotData.add(data);
            return this;
        }

        /**
         * The arguments are taken as actual then expected, but SnapshotCompareData receives
         * expected first; the expected dataset ends up as olddsn and the actual one as newdsn.
         */
        public CompareDSNBuilder addCompare(String actualDsn, String expectedDsn) {
            SnapshotCompareData data = new SnapshotCompareData(expectedDsn, actualDsn);
            this.snapshotData.add(data);
            return this;
        }

        /**
         * Same order swap as the two-dataset overload, plus the compare module and its load
         * library.
         */
        public CompareDSNBuilder addCompare(String actualDsn, String expectedDsn, String compareModuleName, String compareLoadLib) {
            SnapshotCompareData data = new SnapshotCompareData(expectedDsn, actualDsn, compareModuleName, compareLoadLib);
            this.snapshotData.add(data);
            return this;
        }

        @Override
        public CompareDSNBuilder setJobDirectory(String directoryName) {
            this.jobdirectory = directoryName;
            return this;
        }

        public String getOutputFileName() {
            return this.outputFilePath;
        }

        /**
         * Requires credentials and at least one compare entry.
         */
        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(password), "Password must be set");
            Preconditions.checkArgument(this.snapshotData.size() > 0, "At least one Compare must be present");
            return new HostRequestMessageV33(this);
        }
    }

    /**
	 * Builder for COPY requests that copy datasets.
	 *
	 */
    public static class CopyDSNBuilder extends RequestBuilder<CopyDSNBuilder> {
        /**
         * Presets the same paths and runtime as CompareDSNBuilder; only the output path is sent.
         */
        public CopyDSNBuilder() {
            super(RequestType.COPY);
            this.inputFilePath = "none.xml";
            this.outputFilePath = "output.xml";
            this.runtime = RuntimeType.BATCH.name();
        }

        public CopyDSNBuilder addCopy(SnapshotCopyData data) {
            this.snapshotData.add(data);
            return this;
        }

        /**
         * existing becomes the copy source and copy the target, matching copyfrom and copyto.
         */
        public CopyDSNBuilder addCopy(String existing, String copy) {
            this.snapshotData.add(new SnapshotCopyData(existing, copy));
            return this;
        }

        public String getOutputFileName() {
            return outputFilePath;
        }

        @Override
        public CopyDSNBuilder setJobDirectory(String directoryName) {
            this.jobdirectory = directoryName;
            return this;
        }

        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(password), "Password must be set");
            // Requires credentials and at least one copy entry.
            Preconditions.checkArgument(this.snapshotData.size() > 0, "At least one Copy must be present");
            return new HostRequestMessageV33(this);
        }
    }

    /**
	 * Builder for EXTRACT requests that extract copybooks.
	 *
	 */
    public static class CopybookExtractBuilder extends RequestBuilder<CopybookExtractBuilder> {
        public CopybookExtractBuilder() {
            super(RequestType.EXTRACT);
        }

        public CopybookExtractBuilder addCopybookName(String memberName) {
            this.memberNames.add(memberName);
            return this;
        }

        public CopybookExtractBuilder setMainSourceLibrary(String sourceLibrary) {
            this.mainSource = sourceLibrary;
            return this;
        }

        /**
         * A null list is ignored, leaving the current names unchanged.
         */
        public CopybookExtractBuilder addCopybookNames(List<String> memberNames) {
            if (memberNames != null) {
                this.memberNames.addAll(memberNames);
            }
            return this;
        }

        /**
         * Appends to the source libraries; a null list is ignored.
         */
        public CopybookExtractBuilder addSourceLibraries(List<String> sourceLibraries) {
            if (sourceLibraries != null) {
                this.compileSources.addAll(sourceLibraries);
            }
            return this;
        }

        public CopybookExtractBuilder setUseCopyReplace(boolean copyrepledit) {
            this.copyrepledit = copyrepledit;
            return this;
        }

        @Override
        public HostRequestMessageV33 build() {
            // Sets a fixed output path before the checks, so the output-path check always passes;
            // EXTRACT serialization does not send this path.
            this.outputFilePath = "Dummy_nofile.txt";
            Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(password), "Password must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(outputFilePath), "output path must be set");
            Preconditions.checkArgument(this.memberNames.size() > 0, "at least one memberName must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(this.mainSource), "main source library must be set");
            return new HostRequestMessageV33(this);
        }
    }

    /**
	 * Builder for LISTCOPY requests that list the copybooks of a component.
	 *
	 */
    public static class CopybookListBuilder extends RequestBuilder<CopybookListBuilder> {
        public CopybookListBuilder() {
            super(RequestType.LISTCOPY);
        }

        /**
         * Clears first, so only the latest component name is kept.
         */
        public CopybookListBuilder setComponentName(String componentName) {
            this.memberNames.clear();
            this.memberNames.add(componentName);
            return this;
        }

        /**
         * Appends rather than replaces, despite the setter name; a null list is ignored.
         */
        public CopybookListBuilder setSourceLibraries(List<String> sourceLibraries) {
            if (sourceLibraries != null) {
                this.compileSources.addAll(sourceLibraries);
            }
            return this;
        }

        public CopybookListBuilder setMainSourceLibrary(String sourceLibrary) {
            this.mainSource = sourceLibrary;
            return this;
        }

        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(password), "Password must be set");
            Preconditions.checkArgument(this.memberNames.size() > 0, "componentName must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(this.mainSource), "main source library must be set");
            return new HostRequestMessageV33(this);
        }
    }

    /**
	 * Builder for DBRMEXTR requests that extract the DBRM of a module.
	 *
	 */
    public static class DBRMExtractBuilder extends RequestBuilder<DBRMExtractBuilder> {
        public DBRMExtractBuilder() {
            super(RequestType.DBRMEXTR);
        }

        public DBRMExtractBuilder setMainLoadLibrary(String loadlibrary) {
            this.mainLoad = loadlibrary;
            return this;
        }

        /**
         * Adds rather than replaces, so calling it twice fails the exactly-one check in build.
         */
        public DBRMExtractBuilder setModuleName(String name) {
            this.memberNames.add(name);
            return this;
        }

        public DBRMExtractBuilder setMainDbrm(String mainDbrm) {
            this.mainDbrm = mainDbrm;
            return this;
        }

        @Override
        public HostRequestMessageV33 build() {
            // Only the module name and main DBRM library are checked here; this builder does not
            // require a user id or password.
            Preconditions.checkArgument(memberNames.size() == 1, "one module name must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(mainDbrm), "mainDbrm must be set");

            return new HostRequestMessageV33(this);
        }
    }

    /**
     * Builds a header-only request with no checks, so missing credentials serialize as an empty
     * userid and XXX.
     */
    public static class GetVersionBuilder extends RequestBuilder<GetVersionBuilder> {
        public GetVersionBuilder() {
            super(RequestType.GETVERS);
        }

        @Override
        public HostRequestMessageV33 build() {
            return new HostRequestMessageV33(this);
        }
    }

    /**
     * Requires only a job id; credentials are not checked.
     */
    public static class JobInfoBuilder extends RequestBuilder<JobInfoBuilder> {
        public JobInfoBuilder() {
            super(RequestType.JOBINFO);
        }

        public JobInfoBuilder setJobId(String jobId) {
            this.jobId = jobId;
            return this;
        }

        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(jobId), "jobId must be set");
            return new HostRequestMessageV33(this);
        }
    }

    /**
	 * Builder for EXECUTE requests that submit a job given as raw JCL.
	 *
	 */
    public static class JobSubmitBuilder extends RequestBuilder<JobSubmitBuilder> {
        public JobSubmitBuilder() {
            super(RequestType.EXECUTE);
            this.runtime = RuntimeType.JOB.name();
        }

        /**
         * Replaces any earlier definition with one unnamed Reference holding the whole JCL text,
         * which createReferences later splits into lines.
         */
        public JobSubmitBuilder setJobDefinition(String jobDefinition) {
            this.references.clear();
            this.references.add(new Reference("", jobDefinition, Collections.<String>emptyList()));
            return this;
        }

        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(password), "Password must be set");
            Preconditions.checkArgument(!this.references.isEmpty(), "JobDefinition must be set");
            // Both checks guard the single reference made by setJobDefinition; a null or empty
            // definition throws IllegalArgumentException.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(this.references.get(0).getRawJCL()), "JobDefinition must be set");
            return new HostRequestMessageV33(this);
        }
    }

    /**
     * Checks only that a directory was added; credentials are optional.
     */
    public static class ListDirBuilder extends RequestBuilder<ListDirBuilder> {
        public ListDirBuilder() {
            super(RequestType.LISTDIR);
        }

        /**
         * Each call appends another source; parse keeps only the first.
         */
        public ListDirBuilder setDir(String dir) {
            this.compileSources.add(dir);
            return this;
        }

        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(compileSources.size() != 0, "dir must be set");
            return new HostRequestMessageV33(this);
        }
    }

    /**
     * Constant names are sent in lower case as loglevel and parsed back in upper case.
     */
    public enum LoglevelType {
        INFO, LOG, VERBOSE, EXTREME;

        /**
         * VERBOSE_E maps to EXTREME, VERBOSE and LOG map to their namesakes, and every other
         * severity, including any not listed, maps to INFO.
         */
        public static LoglevelType fromLogSeverity(ILogger.Severity severity) {
            switch (severity) {
                case VERBOSE_E:
                    return EXTREME;
                case VERBOSE:
                    return VERBOSE;
                case LOG:
                    return LOG;
                case INFO:
                case WARNING:
                case COMMENT:
                case VERIFY:
                case ERROR:
                    return INFO;
                default:
                    return INFO;
            }
        }
    }

    /**
	 * Builder for EXECUTE requests that run a module.
	 *
	 */
    public static class ModuleExecuteBuilder extends RequestBuilder<ModuleExecuteBuilder> {
        /**
         * Unlike JobSubmitBuilder no runtime is preset, so setRuntime must be called before build.
         */
        public ModuleExecuteBuilder() {
            super(RequestType.EXECUTE);
        }

        public ModuleExecuteBuilder setCodeCoverage(boolean codeCoverage) {
            this.codecoverage = codeCoverage;
            return this;
        }

        public ModuleExecuteBuilder setCodeCoverageIpaddress(String ipAddress) {
            this.ccIp = ipAddress;
            return this;
        }

        public ModuleExecuteBuilder setCodeCoverageId(String id) {
            this.ccId = id;
            return this;
        }

        public ModuleExecuteBuilder setCodeCoveragePort(int port) {
            this.ccPort = port;
            return this;
        }

        public ModuleExecuteBuilder setCodeCoverageLevel(CCLevelType level) {
            this.ccLevel = level;
            return this;
        }

        public ModuleExecuteBuilder setCodeCoverageTag(String tag) {
            this.ccTag = tag;
            return this;
        }

        public ModuleExecuteBuilder setCodeCoveragePath(String path) {
            this.ccPath = path;
            return this;
        }

        /**
         * Clears first, so the message carries exactly one member name.
         */
        public ModuleExecuteBuilder setMemberName(String memberName) {
            this.memberNames.clear();
            this.memberNames.add(memberName);
            return this;
        }

        /**
         * Replaces the whole snapshot list; a null argument throws NullPointerException from
         * addAll.
         */
        public ModuleExecuteBuilder setSnapshotData(List<ISnapshotData> data) {
            this.snapshotData.clear();
            this.snapshotData.addAll(data);
            return this;
        }

        public ModuleExecuteBuilder addSnapshotData(SnapshotCompareData data) {
            this.snapshotData.add(data);
            return this;
        }

        public ModuleExecuteBuilder addSnapshotData(SnapshotCopyTablesData data) {
            this.snapshotData.add(data);
            return this;
        }

        public ModuleExecuteBuilder addDatasetToDelete(String dsn) {
            this.datasetsToDelete.add(dsn);
            return this;
        }

        public ModuleExecuteBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public ModuleExecuteBuilder setContainsStaticSubModules(boolean containsStaticSubmodule) {
            this.containsStaticSubmodule = containsStaticSubmodule;
            return this;
        }

        public ModuleExecuteBuilder setRuntime(RuntimeType runtime) {
            this.runtime = runtime.name();
            return this;
        }

        /**
         * NONE leaves any earlier interface in place instead of clearing it.
         */
        public ModuleExecuteBuilder setCallInterface(CallInterfaceType callInterface) {
            if (callInterface == CallInterfaceType.NONE) {
                return this;
            }
            this.callinterface = callInterface.name();
            return this;
        }

        public ModuleExecuteBuilder setInputFilePath(String inputPath) {
            inputFilePath = inputPath;
            return this;
        }

        public ModuleExecuteBuilder setOutputFilePath(String outputPath) {
            outputFilePath = outputPath;
            return this;
        }

        public ModuleExecuteBuilder setMainLoadLibrary(String loadLibrary) {
            this.mainLoad = loadLibrary;
            return this;
        }

        public ModuleExecuteBuilder setMainDBRMLibrary(String loadLibrary) {
            this.mainDbrm = loadLibrary;
            return this;
        }

        public ModuleExecuteBuilder addLoadLibrary(String loadLibrary) {
            this.compileLoads.add(loadLibrary);
            return this;
        }

        /**
         * Appends to the existing load libraries rather than replacing them.
         */
        public ModuleExecuteBuilder setLoadLibraries(List<String> loadLibraries) {
            this.compileLoads.addAll(loadLibraries);
            return this;
        }

        /**
         * Replaces the references; each one's raw JCL is later split into ref lines.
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

        public ModuleExecuteBuilder setRecordInput(boolean recordInput) {
            this.recordInput = recordInput;
            return this;
        }

        /**
         * A second mockup equal to an existing key replaces that entry's file name.
         */
        public ModuleExecuteBuilder addMockup(Mockup data, String fileName) {
            this.mockups.put(data, fileName);
            return this;
        }

        public ModuleExecuteBuilder setCicsApplicationId(String cicsApplicationId) {
            this.cicsApplicationId = cicsApplicationId;
            return this;
        }

        public ModuleExecuteBuilder setCicsChannel(String cicsChannel) {
            this.cicsChannel = cicsChannel;
            return this;
        }

        public ModuleExecuteBuilder setDB2Id(String db2Id) {
            this.db2Id = db2Id;
            return this;
        }

        public ModuleExecuteBuilder setDB2Plan(String db2Plan) {
            this.db2Plan = db2Plan;
            return this;
        }

        public ModuleExecuteBuilder setRollback(boolean rollback) {
            this.rollback = rollback;
            return this;
        }

        public ModuleExecuteBuilder setPostSQLSelect(boolean postSql) {
            this.postSql = postSql;
            return this;
        }

        public ModuleExecuteBuilder setAmode24(boolean amode24) {
            this.amode24 = amode24;
            return this;
        }

        /**
         * Checks credentials, runtime, both paths, at least one member and the main load library;
         * CICS, DB2 and coverage settings are optional.
         */
        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(password), "Password must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(runtime), "Runtime must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(inputFilePath), "input path must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(outputFilePath), "output path must be set");
            Preconditions.checkArgument(memberNames.size() > 0, "memberName must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(mainLoad), "mainLoad must be set");
            return new HostRequestMessageV33(this);
        }
    }

    /**
     * Holds every setting any operation can use as protected fields, which the outer constructor
     * reads directly; each subclass exposes only the setters its operation needs. T is the
     * concrete builder type, so the shared setters can return it for chaining.
     */
    public static abstract class RequestBuilder<T extends RequestBuilder<?>> implements IHostRequestMessage.IBuilder {
        protected final RequestType type;
        protected String userId;
        protected String password;

        /**
         * Starts with no callback address and port -1, which serialize treats as unset.
         */
        protected Optional<String> callbackIp = Optional.absent();
        protected int callbackPort = -1;
        protected String runtime;
        protected String callinterface;

        protected String inputFilePath;
        protected String outputFilePath;

		protected String mainSource;
        protected LoglevelType loglevel;

		protected final List<String> compileSources = new ArrayList<String>();

		protected String mainLoad;
		protected final List<String> compileLoads = new ArrayList<String>();

		protected String mainDbrm;
		protected final List<String> dbrms = new ArrayList<String>();

        protected final List<String> memberNames = new ArrayList<String>();

		protected final List<ISnapshotData> snapshotData = new ArrayList<ISnapshotData>();
        protected final List<IReference> references = new ArrayList<IReference>();
    protected final List<IReference> preReferences = new ArrayList<IReference>();
        protected final Map<Mockup, String> mockups = new HashMap<Mockup, String>();
        /**
         * A set, so repeated dataset names are kept once; the constructor copies it into the
         * message's list.
         */
        protected final Set<String> datasetsToDelete = new HashSet<String>();

        protected String cicsApplicationId;

        protected String db2Db;
        protected String db2Id;
        protected String db2Plan;
        protected boolean rollback;
        protected boolean debug;
        protected boolean codecoverage;
        protected String ccIp;
        protected int ccPort;
        protected String ccId;
        protected String ccTag;
        protected String ccPath;

        /**
         * Starts as LINE, so cclevel has a value even when setCodeCoverageLevel is never called.
         */
        protected CCLevelType ccLevel = CCLevelType.LINE;
        protected boolean containsStaticSubmodule;

        protected String jobdirectory;
        protected String jobId;
        
        protected boolean recordInput;
        
        protected boolean postSql;
        
        protected String spoolDsn;
        protected int spoolLrecl;
        protected int spoolFirstline;
        protected int spoolLinecount;
        
        protected boolean amode24 = false;

        /**
         * Starts as true, and setUseCopyReplace is its only setter.
         */
        protected boolean copyrepledit = true;
        /**
         * Private, yet the outer constructor can read it because both classes are nested in the
         * same top-level class; setJobName is the only way to set it.
         */
        private String jobName;
        protected String cicsChannel;
        protected String accountInfo;
        protected String datasetHQL;
        protected String certificate;
        
        public RequestBuilder(RequestType type) {
            this.type = type;
        }

        @Override
        public T setUserId(String userId) {
            this.userId = userId;
            // The unchecked cast holds as long as each subclass passes itself as T, as every
            // builder here does.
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
        
        public T setlogLevel(LoglevelType loglevel) {
            this.loglevel = loglevel;
            return (T) this;
        }

        /**
         * Takes an Optional so parse can pass Optional.fromNullable of a possibly missing element.
         */
        public T setCallbackIp(Optional<String> callbackIp) {
            this.callbackIp = callbackIp;
            return (T) this;
        }

        public T setCallbackPort(int callbackPort) {
            this.callbackPort = callbackPort;
            return (T) this;
        }

        public T setJobDirectory(String jobdirectory) {
            this.jobdirectory = jobdirectory;
            return (T) this;
        }
        
        public T setJobName(String jobName) {
        	this.jobName = jobName;
        	return (T) this;
        }
        
        public List<String> getMemberNames() {
            return this.memberNames;
        }

        @Override
        abstract public IHostRequestMessage build();
    }

    /**
     * Constant names are written verbatim as operation and parsed with valueOf, so renaming a
     * constant changes the request text.
     */
    public enum RequestType {
        TEST,
        EXECUTE,
        EXTRACT,
        LISTCOPY,
        LISTDIR,
        COMPARE,
        COPY,
        TABLECPY,
        DBRMEXTR,
        JOBINFO,
        SPOOLGET,
        GETVERS
    }

    /**
     * The names double as the runtime element's text, and serialize and parse both convert them
     * with valueOf.
     */
    public enum RuntimeType {

        BATCH,
        CICS,
        JOB;

        /**
         * Matches names ignoring case, so batch gives BATCH, and returns null when nothing
         * matches, unlike valueOf, which throws.
         */
        public static RuntimeType fromString(String value) {
            for (RuntimeType t : RuntimeType.values()) {
                if (t.name().equalsIgnoreCase(value)) {
                    return t;
                }
            }

            return null;
        }
    }
    
    /**
     * Builder for SPOOLGET requests that read lines of a spool dataset.
     *
     */
    public static class SpoolGetBuilder extends RequestBuilder<SpoolGetBuilder> {

        public SpoolGetBuilder() {
            super(RequestType.SPOOLGET);
        }

        public SpoolGetBuilder setSpoolDSN(String jobId) {
            this.spoolDsn = jobId;
            return this;
        }

        public SpoolGetBuilder setSpoolRecordLength(int spoolLrecl) {
            this.spoolLrecl = spoolLrecl;
            return this;
        }

        public SpoolGetBuilder setSpoolFirstLine(int spoolFirstline) {
            this.spoolFirstline = spoolFirstline;
            return this;
        }

        public SpoolGetBuilder setSpoolLineCount(int spoolLinecount) {
            this.spoolLinecount = spoolLinecount;
            return this;
        }

        /**
         * Checks the spool fields only; credentials are not required.
         */
        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(spoolDsn), "spoolDsn must be set");
            Preconditions.checkArgument(spoolLrecl > 0, "spoollrecl must be greater than 0");
            Preconditions.checkArgument(spoolFirstline > 0, "spoolFirstline must be greater than 0");
            Preconditions.checkArgument(spoolLinecount > 0, "spoolLinecount must be greater than 0");
            return new HostRequestMessageV33(this);
        }
    }

    /**
	 * Builder for TABLECPY requests that copy DB2 tables between schemas.
	 *
	 */
    public static class TableCopyBuilder extends RequestBuilder<TableCopyBuilder> {

        /**
         * Table names become snapshot entries only when build runs.
         */
        private final List<String> tablenames = new ArrayList<String>();
		private String sourceSchema;
        private String targetSchema;

        public TableCopyBuilder() {
            super(RequestType.TABLECPY);
        }

        public TableCopyBuilder setDb2Id(String db2id) {
            this.db2Id = db2id;
            return this;
        }

        public TableCopyBuilder setMainDbrm(String mainDbrm) {
            this.mainDbrm = mainDbrm;
            return this;
        }

        public TableCopyBuilder setTargetDatabase(String database) {
            this.db2Db = database;
            return this;
        }

        public TableCopyBuilder setSourceSchema(String sourceSchema) {
            this.sourceSchema = sourceSchema;
            return this;
        }

        public TableCopyBuilder setTargetSchema(String targetSchema) {
            this.targetSchema = targetSchema;
            return this;
        }

        public TableCopyBuilder addTableName(String tableName) {
            this.tablenames.add(tableName);
            return this;
        }

        /**
         * sourceSchema is not checked and may be null in the resulting entries.
         */
        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(db2Id), "db2Id must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(mainDbrm), "mainDbrm must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(db2Db), "target database must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(targetSchema), "targetSchema must be set");
            Preconditions.checkArgument(tablenames != null, "At least one tablename must be specified");
            
            // One dbcopy entry per table, each sharing the same schemas and target database: two
            // table names give two entries.
            for (String tableName : tablenames) {
            	this.snapshotData.add(new SnapshotCopyTablesData(this.sourceSchema, this.targetSchema, this.db2Db, tableName));
			}
            
            return new HostRequestMessageV33(this);
        }
    }

    /**
	 * Builder for TEST requests that run a test execution.
	 *
	 */
    public static class TestExecutionBuilder extends RequestBuilder<TestExecutionBuilder> {

        /**
         * No runtime is preset, so setRuntime must be called before build.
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
            this.runtime = runtime.name();
            return this;
        }

        public TestExecutionBuilder setCicsApplicationId(String cicsApplicationId) {
            this.cicsApplicationId = cicsApplicationId;
            return this;
        }

        /**
         * Requires credentials, runtime and both paths; the CICS application id and job directory
         * may stay unset.
         */
        @Override
        public HostRequestMessageV33 build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(userId), "Userid must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(password), "Password must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(runtime), "Runtime must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(inputFilePath), "ExecutionContext path must be set");
            Preconditions.checkArgument(!Strings.isNullOrEmpty(outputFilePath), "ExecutionResult path must be set");
            return new HostRequestMessageV33(this);
        }
    }
}
