// Stand-in for the host-connection library (HCI API) that plays the mainframe. Its state lives in the
// folder named by system property hci.standin.dir (default <java.io.tmpdir>/hci-standin): uss/ holds
// USS files, datasets/ holds datasets as text files named by dataset name (a PDS is a folder of
// members), jes/ holds submitted jobs and their spool, mbf/ the code coverage (MBF) requests received.
package com.elnetec.totaltest.common.hci.api;

import com.elnetec.ecc.css.api.structures.DD;
import com.elnetec.totaltest.common.hci.api.exceptions.HciServicesDirectoryExistsException;
import com.elnetec.totaltest.common.hci.api.exceptions.HciServicesPathNotFoundException;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionProtocol;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;
import com.elnetec.totaltest.common.hci.api.host.IHciHostServices;
import com.elnetec.totaltest.common.hci.api.jes.IHciJesServices;
import com.elnetec.totaltest.common.hci.api.jes.JesJob;
import com.elnetec.totaltest.common.hci.api.jes.JesJobStatus;
import com.elnetec.totaltest.common.hci.api.mbf.IHciMbfServices;
import com.elnetec.totaltest.common.hci.api.resource.HciServicesAllocate;
import com.elnetec.totaltest.common.hci.api.resource.HciServicesContent;
import com.elnetec.totaltest.common.hci.api.resource.HciServicesUSSFileEncodingType;
import com.elnetec.totaltest.common.hci.api.resource.IHciResourceServicesDatasets;
import com.elnetec.totaltest.common.hci.api.resource.IHciResourceServicesUSSFiles;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import static java.nio.charset.StandardCharsets.UTF_8;

public class HciStandIn implements IHciHostServices, IHciJesServices, IHciResourceServicesDatasets, IHciResourceServicesUSSFiles, IHciMbfServices {

	static final HciStandIn INSTANCE = new HciStandIn();

	private static final Pattern JOB = Pattern.compile("//(\\S+)\\s+JOB\\b");
	private static final Pattern RC = Pattern.compile("//\\*\\s*RC=(\\d{1,4})\\b");
	private static final Pattern EXEC = Pattern.compile("//(\\S*)\\s+EXEC\\s+(?:PGM=)?([^,\\s]+)");
	private static final Pattern DDS = Pattern.compile("//(\\S*)\\s+DD\\s+(\\S*)");
	private static final Pattern DSN = Pattern.compile("DSN(?:AME)?=([^,\\s]+)");
	static final String JOB_FILE = "job.properties";

	private final Set<String> connections = ConcurrentHashMap.newKeySet();

	/** A DD statement of a job step, with its in-stream data if any. */
	private static class Dd {
		String step;
		String program;
		String name;
		String parameters;
		StringBuilder data;
	}

	public static Path root() {
		return Paths.get(System.getProperty("hci.standin.dir", Paths.get(System.getProperty("java.io.tmpdir"), "hci-standin").toString()));
	}

	// ---- host: connections and XATZREQ requests ----

	@Override
	public HciConnectionToken connect(String host, int port) throws HciServicesException {
		return open(host, port, null, null);
	}

	@Override
	public HciConnectionToken connect(String userId, String host, int port, String certificate, String codepage) throws HciServicesException {
		// Only checks that a certificate is present. Any non-empty certificate is accepted,
		// whereas a real host validates it.
		present(userId, certificate);
		return open(host, port, userId, codepage);
	}

	@Override
	public HciConnectionToken connect(String host, int port, String userId, String password, String codepage) throws HciServicesException {
		return connect(host, port, userId, password, codepage, HciConnectionProtocol.NONE);
	}

	/**
	 * The protocol argument is ignored, and any non-empty password is accepted; a real host
	 * authenticates the user id and password.
	 */
	@Override
	public HciConnectionToken connect(String host, int port, String userId, String password, String codepage, HciConnectionProtocol protocol)
			throws HciServicesException {
		present(userId, password);
		return open(host, port, userId, codepage);
	}

	private static void present(String userId, String secret) throws HciServicesException {
		if (Strings.isNullOrEmpty(userId) || Strings.isNullOrEmpty(secret)) {
			throw new HciServicesException("User id and password or certificate are required");
		}
	}

	/** The stand-in host is reached on the loopback address only, on any port. */
	private HciConnectionToken open(String host, int port, String userId, String codepage) throws HciServicesException {
		try {
			if (!InetAddress.getByName(host).isLoopbackAddress()) {
				throw new HciServicesException("Host " + host + ":" + port + " cannot be reached");
			}
		} catch (UnknownHostException e) {
			throw new HciServicesException("Unknown host " + host, e);
		}
		HciConnectionToken token = new HciConnectionToken(UUID.randomUUID().toString(), userId, Strings.isNullOrEmpty(codepage) ? "1047" : codepage);
		connections.add(token.getConnectionKey());
		return token;
	}

	@Override
	public void disconnect(HciConnectionToken token) throws HciServicesException {
		check(token);
		connections.remove(token.getConnectionKey());
	}

	private void check(HciConnectionToken token) throws HciServicesException {
		if (token == null || !connections.contains(token.getConnectionKey())) {
			throw new HciServicesException("Not connected to the host");
		}
	}

	/**
	 * Acts on the operation of an XATZREQ request and answers XATZRESP. EXECUTE with runtime JOB or
	 * JOBSUB submits the JCL sent or named; TTTRUNNR submits the runner job TttRunnerJcl builds;
	 * JobInfoAnswer answers JOBINFO and SPOOLGET; EXECUTE of a program, COPY, COMPARE, EXPFILE, IMPFILE and VERIFY run as a job
	 * that leaves its result and a notify file in the request's job directory.
	 */
	@Override
	public String execute(HciConnectionToken token, String request) throws HciServicesException {
		check(token);
		Element req = xml(request, "Request").getChild("xatz_request");
		if (Strings.isNullOrEmpty(req.getChildText("userid")) || Strings.isNullOrEmpty(req.getChildText("xpassword"))) {
			return response("0008", "User id and password are required");
		}
		String operation = Strings.nullToEmpty(req.getChildText("operation"));
		String runtime = Strings.nullToEmpty(req.getChildText("runtime"));
		JesJob job;
		if (operation.equals("EXECUTE") && runtime.equals("JOB")) {
			job = submitJob(token, references(req));
		} else if (operation.equals("EXECUTE") && runtime.equals("JOBSUB")) {
			job = submitJob(token, req.getChildText("inputfilepath"), null);
		} else if (Arrays.asList("EXECUTE", "COPY", "COMPARE", "EXPFILE", "IMPFILE", "VERIFY").contains(operation)) {
			job = runInJobDirectory(token, req, operation);
		} else if (operation.equals("TTTRUNNR")) {
			job = submitJob(token, TttRunnerJcl.of(req, references(req)));
		} else if (operation.equals("JOBINFO")) {
			return JobInfoAnswer.of(this, token, req);
		} else if (operation.equals("SPOOLGET")) {
			return JobInfoAnswer.spool(this, token, req);
		} else {
			return response("0012", "Operation " + operation + " is not supported by this host");
		}
		return response("0000", operation + " request accepted as job " + job.getJobId(), new Element("jobid").setText(job.getJobId()),
				new Element("jobname").setText(job.getJobName()));
	}

	static String response(String code, String message, Element... data) {
		Element response = new Element("xatz_response").addContent(new Element("resultcode").setText(code))
				.addContent(new Element("resultmessage").setText(message)).addContent(Arrays.asList(data));
		return new XMLOutputter().outputString(new Element("XATZRESP").addContent(response));
	}

	/** JCL lines sent as ref elements, or held in the dataset named by the refs file attribute. */
	private static List<String> references(Element req) throws HciServicesException {
		Element refs = req.getChild("refs");
		if (refs == null) {
			return new ArrayList<>();
		}
		if (refs.getAttributeValue("file") != null) {
			return records(dataset(refs.getAttributeValue("file")));
		}
		return refs.getChildren("ref").stream().map(Element::getText).collect(Collectors.toList());
	}

	/**
	 * Runs the request as a job named by the request (or its user) with one step, whose DDs are
	 * the request's JCL references. EXECUTE deletes the datasets asked for, and its program
	 * returns its input file unchanged as its output file; snapshot copies and compares act on
	 * the datasets; EXPFILE, IMPFILE and VERIFY write, read and check records. The notify file (output file + ".notify") tells the outcome.
	 */
	private JesJob runInJobDirectory(HciConnectionToken token, Element req, String operation) throws HciServicesException {
		Element members = req.getChild("members");
		String program = members != null ? members.getChildText("membername") : operation;
		String jobName = Strings.isNullOrEmpty(req.getChildText("jobname")) ? req.getChildText("userid").toUpperCase() : req.getChildText("jobname");
		List<String> jcl = new ArrayList<>(Arrays.asList("//" + jobName + " JOB", "//" + operation + " EXEC PGM=" + program));
		jcl.addAll(references(req));
		JesJob job = submitJob(token, jcl);
		Path directory = jobDirectory(req.getChildText("jobdirectory"));
		Element notification = new Element("xatz_notification").addContent(new Element("jobid").setText(job.getJobId()))
				.addContent(new Element("programexit").setText(Integer.toString(Integer.parseInt(job.getJobStatus().getJobReturnCode()))));
		Element event = new Element("event").setText("COMPLETED");
		notification.addContent(event);
		try {
			if (req.getChild("deldsns") != null) {
				for (Element dsn : req.getChild("deldsns").getChildren("dldsn")) {
					if (Files.exists(dataset(dsn.getText()))) {
						delete(dataset(dsn.getText()));
					}
				}
			}
			if (operation.equals("EXECUTE")) {
				write(directory.resolve(req.getChildText("outputfilepath")), text(directory.resolve(req.getChildText("inputfilepath"))));
			} else if (operation.equals("EXPFILE")) {
				exportRecords(req.getChild("expfiles").getChild("expfile"), directory);
			} else if (operation.equals("IMPFILE")) {
				importRecords(req.getChild("impfile"), directory);
			} else if (operation.equals("VERIFY")) {
				verify(dataset(req.getChild("verify").getChildText("verifydsn")), directory, notification);
			}
			snapshot(req, directory, notification);
			notification.addContent(new Element("message").setText("Program " + program + " completed in job " + job.getJobId()));
		} catch (HciServicesException e) {
			event.setText("FAILED");
			notification.addContent(new Element("message").setText(e.getMessage()));
		}
		write(directory.resolve(req.getChildText("outputfilepath") + ".notify"),
				new XMLOutputter().outputString(new Element("XATZNOTF").addContent(notification)));
		return job;
	}

	// ---- records: a dataset record holds each host XML field (F) as Fl characters; numbers as digits
	// with their decimals implied, zero-filled, a minus sign first when negative ----

	private static List<Element> fields(Element record) {
		List<Element> fields = new ArrayList<>();
		record.getDescendants(Filters.element("F")).forEach(fields::add);
		return fields;
	}

	private static boolean numeric(String type) {
		return type != null && type.matches("[DPB]");
	}

	private static String record(Element record) {
		StringBuilder b = new StringBuilder();
		for (Element field : fields(record)) {
			int length = Integer.parseInt(field.getChildText("Fl"));
			String value = Strings.nullToEmpty(field.getChildText("Fv"));
			if (numeric(field.getChildText("Ft"))) {
				BigDecimal n = new BigDecimal(StringUtils.defaultIfBlank(value, "0").trim()).movePointRight(Integer.parseInt(field.getChildText("Fdp")));
				value = StringUtils.leftPad(n.abs().setScale(0, RoundingMode.DOWN).toPlainString(), length, '0');
				value = n.signum() < 0 ? "-" + value.substring(1) : value;
			}
			b.append(StringUtils.right(StringUtils.rightPad(value, length), length));
		}
		return b.toString();
	}

	/** EXPFILE: the records of the uploaded XML file (expxml) become the lines of the dataset. */
	private static void exportRecords(Element exp, Path directory) throws HciServicesException {
		String dsn = exp.getChildText("expdsn") + (Strings.isNullOrEmpty(exp.getChildText("expmem")) ? "" : "(" + exp.getChildText("expmem") + ")");
		if ("New".equalsIgnoreCase(exp.getChildText("expdis")) && Files.exists(dataset(dsn))) {
			throw new HciServicesException("Dataset " + dsn + " exists already");
		}
		List<String> records = new ArrayList<>();
		for (Element record : xml(text(directory.resolve(exp.getChildText("expxml"))), exp.getChildText("expxml")).getChildren()) {
			records.add(record(record));
		}
		write(dataset(dsn), String.join("\n", records));
	}

	/** IMPFILE: the dataset's records (after impskip, at most impmax) fill copies of the template (imptpl) in impxml. */
	private static void importRecords(Element imp, Path directory) throws HciServicesException {
		String dsn = imp.getChildText("impdsn") + (imp.getChild("impmem") == null ? "" : "(" + imp.getChildText("impmem") + ")");
		Element template = xml(text(directory.resolve(imp.getChildText("imptpl"))), imp.getChildText("imptpl"));
		List<String> records = records(dataset(dsn));
		int skip = Math.min(records.size(), Integer.parseInt(imp.getChildText("impskip")));
		Element root = new Element("Root");
		for (String line : records.subList(skip, Math.min(records.size(), skip + Integer.parseInt(imp.getChildText("impmax"))))) {
			Element record = template.clone().setName("Record");
			int start = 0;
			for (Element field : fields(record)) {
				String value = StringUtils.substring(line, start, start += Integer.parseInt(field.getChildText("Fl")));
				try {
					value = numeric(field.getChildText("Ft")) ? new BigDecimal(StringUtils.defaultIfBlank(value, "0").trim())
							.movePointLeft(Integer.parseInt(field.getChildText("Fdp"))).toPlainString() : StringUtils.stripEnd(value, " ");
				} catch (NumberFormatException e) {
					throw new HciServicesException("Field " + field.getChildText("Fn") + " of record " + line + " in " + dsn + " is not numeric");
				}
				field.getChild("Fv").setText(value);
			}
			root.addContent(record);
		}
		write(directory.resolve(imp.getChildText("impxml")), new XMLOutputter().outputString(root));
	}

	/**
	 * VERIFY: the rules file XAT_verify1.dat (define=position,length,type,name; groups of select= and
	 * verify= lines "name operator value", each group ending with an empty line) is checked on every
	 * record; the records a group selects must meet all its verify rules. A number in a rule is
	 * read with as many decimals as the rule's value shows.
	 */
	private static void verify(Path dataset, Path directory, Element notification) throws HciServicesException {
		List<String> records = records(dataset);
		Map<String, String[]> defines = new HashMap<>();
		List<String> selects = new ArrayList<>();
		List<String> verifies = new ArrayList<>();
		int failures = 0;
		for (String line : (text(directory.resolve("XAT_verify1.dat")) + "\n").split("\n", -1)) {
			line = line.trim();
			if (line.startsWith("define=")) {
				String[] define = line.substring(7).split(",");
				defines.put(define[3], define);
			} else if (line.startsWith("select=")) {
				selects.add(line.substring(7));
			} else if (line.startsWith("verify=")) {
				verifies.add(line.substring(7));
			} else if (line.isEmpty() && !verifies.isEmpty()) {
				int selected = 0;
				for (int r = 0; r < records.size(); r++) {
					if (holds(records.get(r), selects, defines).isEmpty()) {
						selected++;
						for (String rule : holds(records.get(r), verifies, defines)) {
							failures++;
							notification.addContent(new Element("message").setText("Record " + (r + 1) + " does not meet " + rule));
						}
					}
				}
				if (selected == 0) {
					failures++;
					notification.addContent(new Element("message").setText("No record meets " + String.join(" and ", selects)));
				}
				selects.clear();
				verifies.clear();
			}
		}
		if (failures > 0) {
			notification.getChild("event").setText("VERIFICATION_FAILED");
		}
	}

	/** The rules the record does not meet. */
	private static List<String> holds(String record, List<String> rules, Map<String, String[]> defines) throws HciServicesException {
		List<String> unmet = new ArrayList<>();
		for (String rule : rules) {
			String[] part = rule.split(" ", 3);
			String[] define = defines.get(part[0]);
			if (define == null || part.length < 3) {
				throw new HciServicesException("Rule not valid: " + rule);
			}
			int start = Integer.parseInt(define[0]) - 1;
			String field = StringUtils.substring(record, start, start + Integer.parseInt(define[1]));
			List<Integer> c = new ArrayList<>();
			for (String value : part[1].equals("between") ? part[2].split(" and ") : part[2].split(",")) {
				value = StringUtils.strip(value.trim(), "\"");
				try {
					c.add(define[2].equals("c") ? Integer.signum(StringUtils.stripEnd(field, " ").compareTo(value))
							: new BigDecimal(field.trim()).movePointLeft(Math.max(0, new BigDecimal(value).scale())).compareTo(new BigDecimal(value)));
				} catch (NumberFormatException e) {
					throw new HciServicesException("Rule " + rule + " cannot be checked on the value " + field);
				}
			}
			boolean met;
			switch (part[1]) {
			case "eq": met = c.get(0) == 0; break;
			case "ne": met = c.get(0) != 0; break;
			case "gt": met = c.get(0) > 0; break;
			case "lt": met = c.get(0) < 0; break;
			case "gte": met = c.get(0) >= 0; break;
			case "lte": met = c.get(0) <= 0; break;
			case "between": met = c.get(0) >= 0 && c.get(1) <= 0; break;
			case "in": met = c.contains(0); break;
			default: throw new HciServicesException("Operator " + part[1] + " is not supported by this host");
			}
			if (!met) {
				unmet.add(rule + " (value " + field + ")");
			}
		}
		return unmet;
	}

	private static Element xml(String text, String what) throws HciServicesException {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return builder.build(new StringReader(text)).getRootElement();
		} catch (JDOMException | IOException e) {
			throw new HciServicesException(what + " is not valid XML: " + e.getMessage(), e);
		}
	}

	private static Path jobDirectory(String name) throws HciServicesException {
		try (Stream<Path> paths = Files.walk(root().resolve("uss"))) {
			return paths.filter(p -> Files.isDirectory(p) && p.getFileName().toString().equals(name)).findFirst()
					.orElseThrow(() -> new HciServicesPathNotFoundException(name));
		} catch (IOException e) {
			throw new HciServicesPathNotFoundException(name);
		}
	}

	/**
	 * Copies datasets, and compares expected (olddsn) with actual (newdsn) record by record,
	 * leaving out the excluded fields (excflds=position,length,...); differing records go to a
	 * compare file in the job directory.
	 */
	private static void snapshot(Element req, Path directory, Element notification) throws HciServicesException {
		Element snapshot = req.getChild("snapshot");
		if (snapshot == null) {
			return;
		}
		int count = 0;
		for (Element entry : snapshot.getChildren()) {
			if (entry.getName().equals("copy")) {
				write(dataset(entry.getChildText("copyto")), text(dataset(entry.getChildText("copyfrom"))));
			} else if (entry.getName().equals("compare")) {
				List<Integer> excluded = new ArrayList<>();
				if (entry.getChild("compareopts") != null) {
					for (Element option : entry.getChild("compareopts").getChildren("compareopt")) {
						for (String number : StringUtils.substringAfter(option.getText(), "excflds=").split(",")) {
							excluded.add(Integer.parseInt(number.trim()));
						}
					}
				}
				List<String> expected = records(dataset(entry.getChildText("olddsn")));
				List<String> actual = records(dataset(entry.getChildText("newdsn")));
				List<String> differences = new ArrayList<>();
				for (int i = 0; i < Math.max(expected.size(), actual.size()); i++) {
					String e = i < expected.size() ? expected.get(i) : null;
					String a = i < actual.size() ? actual.get(i) : null;
					if (e == null || a == null || !mask(e, excluded).equals(mask(a, excluded))) {
						differences.add("RECORD " + (i + 1) + " EXPECTED: " + Strings.nullToEmpty(e) + " ACTUAL: " + Strings.nullToEmpty(a));
					}
				}
				String file = "XAT_compare" + (++count) + ".txt";
				write(directory.resolve(file), String.join("\n", differences));
				notification.addContent(new Element("compare").addContent(new Element("state").setText(differences.isEmpty() ? "OK" : "FAIL"))
						.addContent(new Element("filename").setText(file)).addContent(entry.getChild("olddsn").clone())
						.addContent(entry.getChild("newdsn").clone()));
			}
		}
	}

	private static String mask(String record, List<Integer> excluded) {
		StringBuilder b = new StringBuilder(record);
		for (int i = 0; i + 1 < excluded.size(); i += 2) {
			for (int p = excluded.get(i) - 1; p < Math.min(b.length(), excluded.get(i) - 1 + excluded.get(i + 1)); p++) {
				b.setCharAt(p, ' ');
			}
		}
		return b.toString();
	}

	// ---- JES: jobs run when submitted; their spool is JESJCL plus the SYSOUT DDs of the steps ----

	@Override
	public JesJob submitJob(HciConnectionToken token, String datasetName, String memberName) throws HciServicesException {
		return submitJob(token, records(dataset(Strings.isNullOrEmpty(memberName) ? datasetName : datasetName + "(" + memberName + ")")));
	}

	/**
	 * The job ends COMPLETED with return code 0000, or with the code that a "//* RC=nnnn" line
	 * asks for. IEBGENER steps copy SYSUT1 (in-stream or dataset) to SYSUT2 (SYSOUT or dataset).
	 */
	@Override
	public JesJob submitJob(HciConnectionToken token, List<String> jclLines) throws HciServicesException {
		check(token);
		String name = null;
		String rc = "0000";
		for (String line : jclLines) {
			Matcher m = JOB.matcher(line);
			if (name == null && m.lookingAt()) {
				name = m.group(1);
			}
			m = RC.matcher(line);
			if (m.lookingAt()) {
				rc = StringUtils.leftPad(m.group(1), 4, '0');
			}
		}
		if (name == null) {
			throw new HciServicesException("JCL has no JOB statement");
		}
		Path jobs = root().resolve("jes");
		try {
			Files.createDirectories(jobs);
			Path directory;
			for (int n = jobs.toFile().list().length + 1;; n++) {
				directory = jobs.resolve(String.format("JOB%05d", n));
				if (directory.toFile().mkdir()) {
					break;
				}
			}
			Properties job = new Properties();
			job.setProperty("name", name);
			job.setProperty("owner", Strings.nullToEmpty(token.getUserId()));
			job.setProperty("rc", rc);
			try (Writer w = Files.newBufferedWriter(directory.resolve(JOB_FILE))) {
				job.store(w, null);
			}
			write(directory.resolve("3.JES2.JESJCL"), String.join("\n", jclLines));
			int dsid = 100;
			List<Dd> dds = steps(jclLines);
			for (Dd dd : dds) {
				boolean copy = "IEBGENER".equals(dd.program) && "SYSUT2".equals(dd.name);
				Matcher dsn = DSN.matcher(dd.parameters);
				if (dd.parameters.startsWith("SYSOUT=")) {
					write(directory.resolve(++dsid + "." + dd.step + "." + dd.name), copy ? input(dds, dd.step)
							: "FASTEP".equals(dd.step) && "SYSLIST".equals(dd.name) ? compareReport(dds) : "");
				} else if (copy && dsn.find()) {
					write(dataset(dsn.group(1)), input(dds, dd.step));
				}
			}
			JesJob jesJob = new JesJob(name, directory.getFileName().toString());
			jesJob.setJobStatus(status(job));
			return jesJob;
		} catch (IOException e) {
			throw new HciServicesException("Job cannot be submitted: " + e.getMessage(), e);
		}
	}

	private static List<Dd> steps(List<String> jclLines) {
		List<Dd> dds = new ArrayList<>();
		String step = "";
		String program = "";
		StringBuilder data = null;
		for (String line : jclLines) {
			if (data != null && !line.startsWith("//") && !line.startsWith("/*")) {
				data.append(line.replace("\r", "")).append('\n');
				continue;
			}
			data = null;
			Matcher m = EXEC.matcher(line);
			if (m.lookingAt()) {
				step = m.group(1);
				program = m.group(2);
			} else if ((m = DDS.matcher(line)).lookingAt() && !m.group(1).isEmpty()) {
				Dd dd = new Dd();
				dd.step = step;
				dd.program = program;
				dd.name = m.group(1);
				dd.parameters = m.group(2);
				if (dd.parameters.startsWith("*") || dd.parameters.startsWith("DATA")) {
					data = dd.data = new StringBuilder();
				}
				dds.add(dd);
			}
		}
		return dds;
	}

	/**
	 * SYSLIST of step FASTEP (where the File-AID compare step reads its report): the datasets of the
	 * step's first two DSN DDs, old then new, compared record by record.
	 */
	private static String compareReport(List<Dd> dds) throws HciServicesException {
		List<String> dsns = new ArrayList<>();
		for (Dd dd : dds) {
			Matcher dsn = DSN.matcher(dd.parameters);
			if (dd.step.equals("FASTEP") && dsn.find()) {
				dsns.add(dsn.group(1));
			}
		}
		if (dsns.size() < 2) {
			return "";
		}
		List<String> old = records(dataset(dsns.get(0)));
		List<String> now = records(dataset(dsns.get(1)));
		int changed = 0;
		for (int i = 0; i < Math.min(old.size(), now.size()); i++) {
			changed += old.get(i).equals(now.get(i)) ? 0 : 1;
		}
		return String.join("\n", "OLD: " + dsns.get(0) + " NEW: " + dsns.get(1), "NUMBER OF RECORDS CHANGED: " + changed,
				"NUMBER OF RECORDS INSERTED: " + Math.max(0, now.size() - old.size()), "NUMBER OF RECORDS DELETED: " + Math.max(0, old.size() - now.size()));
	}

	private static String input(List<Dd> dds, String step) throws HciServicesException {
		for (Dd dd : dds) {
			if (dd.step.equals(step) && dd.name.equals("SYSUT1")) {
				Matcher dsn = DSN.matcher(dd.parameters);
				return dd.data != null ? dd.data.toString() : dsn.find() ? text(dataset(dsn.group(1))) : "";
			}
		}
		return "";
	}

	private static JesJobStatus status(Properties job) {
		String rc = job.getProperty("rc");
		// Every job reports COMPLETED, even one whose JCL asks for a nonzero RC, whereas a real
		// JES job can also still be queued or running when asked.
		return new JesJobStatus(JesJobStatus.Status.COMPLETED, "Job ended with return code " + rc, rc, null, null);
	}

	private Path job(HciConnectionToken token, String jobName, String jobId) throws HciServicesException {
		check(token);
		Path directory = root().resolve("jes").resolve(Strings.nullToEmpty(jobId));
		if (Files.isRegularFile(directory.resolve(JOB_FILE))
				&& (Strings.isNullOrEmpty(jobName) || jobName.equalsIgnoreCase(properties(directory).getProperty("name")))) {
			return directory;
		}
		throw new HciServicesException("Job " + jobName + "(" + jobId + ") not found");
	}

	static Properties properties(Path directory) throws HciServicesException {
		Properties job = new Properties();
		try (Reader r = Files.newBufferedReader(directory.resolve(JOB_FILE))) {
			job.load(r);
		} catch (IOException e) {
			throw new HciServicesException(e.getMessage(), e);
		}
		return job;
	}

	@Override
	public JesJobStatus getJobStatus(HciConnectionToken token, String jobName, String jobId) throws HciServicesException {
		return status(properties(job(token, jobName, jobId)));
	}

	/** Jobs have run when submitted, so the wait ends at once with the job's status. */
	@Override
	public boolean waitForJobToFinish(HciConnectionToken token, JesJob job, int timeoutMinutes) throws HciServicesException {
		// timeoutMinutes is ignored and the result is always true, whereas a real wait is bounded
		// by the timeout.
		job.setJobStatus(getJobStatus(token, job.getJobName(), job.getJobId()));
		return true;
	}

	@Override
	public boolean waitForJobToFinish(HciConnectionToken token, String jobName, String jobId, int timeoutMinutes) throws HciServicesException {
		getJobStatus(token, jobName, jobId);
		return true;
	}

	@Override
	public List<DD> getDDList(HciConnectionToken token, JesJob job) throws HciServicesException {
		return getDDList(token, job.getJobName(), job.getJobId());
	}

	@Override
	public List<DD> getDDList(HciConnectionToken token, String jobName, String jobId) throws HciServicesException {
		List<DD> dds = new ArrayList<>();
		for (File file : job(token, jobName, jobId).toFile().listFiles()) {
			String[] parts = file.getName().split("\\.");
			if (parts.length == 3) {
				dds.add(new DD(parts[2], parts[1], "", Integer.parseInt(parts[0])));
			}
		}
		dds.sort(Comparator.comparingInt(DD::getDSID));
		return dds;
	}

	@Override
	public String getSpoolContent(HciConnectionToken token, String jobName, String jobId) throws HciServicesException {
		StringBuilder b = new StringBuilder();
		for (DD dd : getDDList(token, jobName, jobId)) {
			b.append(getSpoolContent(token, jobName, jobId, dd.getName(), dd.getDSID())).append('\n');
		}
		return b.toString();
	}

	@Override
	public String getSpoolContent(HciConnectionToken token, String jobName, String jobId, String ddName, int dsid) throws HciServicesException {
		for (DD dd : getDDList(token, jobName, jobId)) {
			if (dd.getDSID() == dsid && dd.getName().equalsIgnoreCase(ddName)) {
				return text(job(token, jobName, jobId).resolve(dsid + "." + dd.getStepName() + "." + dd.getName()));
			}
		}
		throw new HciServicesException("Spool file " + ddName + " of job " + jobId + " not found");
	}

	// ---- datasets ----

	private static Path dataset(String name) {
		String dsn = StringUtils.strip(Strings.nullToEmpty(name).trim(), "'").toUpperCase();
		Path datasets = root().resolve("datasets");
		return dsn.contains("(") ? datasets.resolve(StringUtils.substringBefore(dsn, "(")).resolve(StringUtils.substringBetween(dsn, "(", ")"))
				: datasets.resolve(dsn);
	}

	/** The path of a dataset or USS file, once the token is known to be connected. */
	private Path checked(HciConnectionToken token, Path path) throws HciServicesException {
		check(token);
		return path;
	}

	@Override
	public boolean datasetExists(HciConnectionToken token, String datasetName) throws HciServicesException {
		return Files.exists(checked(token, dataset(datasetName)));
	}

	@Override
	public void deleteDataset(HciConnectionToken token, String datasetName) throws HciServicesException {
		delete(checked(token, dataset(datasetName)));
	}

	@Override
	public HciServicesContent getDatasetContentAsText(HciConnectionToken token, String datasetName) throws HciServicesException {
		String text = text(checked(token, dataset(datasetName)));
		return new HciServicesContent(text.getBytes(UTF_8), text);
	}

	/** Binary content is the text in the host code page of the connection. */
	@Override
	public HciServicesContent getDatasetContentAsBinary(HciConnectionToken token, String datasetName) throws HciServicesException {
		String text = text(checked(token, dataset(datasetName)));
		Charset codepage;
		try {
			codepage = Charset.forName("Cp" + token.getCodepage());
		} catch (IllegalArgumentException e) {
			codepage = Charset.forName("IBM1047");
		}
		return new HciServicesContent(text.getBytes(codepage), text);
	}

	@Override
	public void createDataset(HciConnectionToken token, HciServicesAllocate allocate, String content) throws HciServicesException {
		Path dataset = checked(token, dataset(allocate.getUserDSN()));
		if (Files.exists(dataset)) {
			throw new HciServicesException("Dataset " + allocate.getUserDSN() + " exists already");
		}
		write(dataset, content);
	}

	// ---- USS files ----

	private static Path uss(String path) {
		return root().resolve("uss").resolve(StringUtils.stripStart(path, "/"));
	}

	@Override
	public boolean fileExists(HciConnectionToken token, String path) throws HciServicesException {
		return Files.exists(checked(token, uss(path)));
	}

	@Override
	public void deleteFile(HciConnectionToken token, String path) throws HciServicesException {
		delete(checked(token, uss(path)));
	}

	@Override
	public void createFile(HciConnectionToken token, String path) throws HciServicesException {
		createFile(token, path, "", HciServicesUSSFileEncodingType.EBCDIC);
	}

	/** Text is kept as text on the stand-in; the encoding only concerns the transfer. */
	@Override
	public void createFile(HciConnectionToken token, String path, String content, HciServicesUSSFileEncodingType encoding) throws HciServicesException {
		Path file = checked(token, uss(path));
		if (!Files.isDirectory(file.getParent())) {
			throw new HciServicesPathNotFoundException(StringUtils.substringBeforeLast(path, "/"));
		}
		write(file, content);
	}

	@Override
	public void changePermissions(HciConnectionToken token, String path, String owner, String group, String other) throws HciServicesException {
		Path file = checked(token, uss(path));
		if (!Files.exists(file)) {
			throw new HciServicesPathNotFoundException(path);
		}
		try {
			Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(owner + group + other));
		} catch (IOException e) {
			throw new HciServicesException(e.getMessage(), e);
		}
	}

	@Override
	public String getFileContentAsString(HciConnectionToken token, String path, HciServicesUSSFileEncodingType encoding) throws HciServicesException {
		return text(checked(token, uss(path)));
	}

	/** Missing parent directories are made too, as the stand-in's file system starts empty. */
	@Override
	public void createDirectory(HciConnectionToken token, String parentPath, String name) throws HciServicesException {
		Path directory = checked(token, uss(parentPath).resolve(name));
		if (Files.exists(directory)) {
			throw new HciServicesDirectoryExistsException(parentPath + "/" + name);
		}
		try {
			Files.createDirectories(directory);
		} catch (IOException e) {
			throw new HciServicesException(e.getMessage(), e);
		}
	}

	@Override
	public void deleteDirectory(HciConnectionToken token, String parentPath, String name) throws HciServicesException {
		delete(checked(token, uss(parentPath).resolve(name)));
	}

	@Override
	public List<File> listPath(HciConnectionToken token, String path) throws HciServicesException {
		File[] files = checked(token, uss(path)).toFile().listFiles();
		if (files == null) {
			throw new HciServicesPathNotFoundException(path);
		}
		return Arrays.stream(files).map(f -> new File(path, f.getName())).collect(Collectors.toList());
	}

	// ---- MBF (code coverage) requests are recorded ----

	@Override
	public HciServicesStatus createMBFRequest(HciConnectionToken token, Properties attributes) throws HciServicesException {
		check(token);
		try {
			Files.createDirectories(root().resolve("mbf"));
			Path file = Files.createTempFile(root().resolve("mbf"), "MBF", ".properties");
			try (Writer w = Files.newBufferedWriter(file)) {
				attributes.store(w, "MBF request of " + token.getUserId());
			}
			return new HciServicesStatus("MBF request recorded as " + file.getFileName());
		} catch (IOException e) {
			throw new HciServicesException(e.getMessage(), e);
		}
	}

	// ---- files of the stand-in ----

	private static List<String> records(Path file) throws HciServicesException {
		return Arrays.asList(StringUtils.split(text(file), "\n"));
	}

	private static String text(Path file) throws HciServicesException {
		if (!Files.isRegularFile(file)) {
			throw new HciServicesPathNotFoundException(root().relativize(file).toString());
		}
		try {
			return new String(Files.readAllBytes(file), UTF_8);
		} catch (IOException e) {
			throw new HciServicesException(e.getMessage(), e);
		}
	}

	private static void write(Path file, String content) throws HciServicesException {
		try {
			Files.createDirectories(file.getParent());
			Files.write(file, Strings.nullToEmpty(content).getBytes(UTF_8));
		} catch (IOException e) {
			throw new HciServicesException(e.getMessage(), e);
		}
	}

	private static void delete(Path path) throws HciServicesException {
		if (!Files.exists(path)) {
			throw new HciServicesPathNotFoundException(root().relativize(path).toString());
		}
		try {
			FileUtils.forceDelete(path.toFile());
		} catch (IOException e) {
			throw new HciServicesException(e.getMessage(), e);
		}
	}
}
