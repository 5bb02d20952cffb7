// Stand-in for the host's JOBINFO and SPOOLGET requests (HCI API host side): the state, return code and
// spool files of a job of the stand-in's JES, and the lines of one spool file, as XATZRESP response data;
// JOBINFO of an unknown job answers 0016 with 1504.
package com.elnetec.totaltest.common.hci.api;

import com.elnetec.ecc.css.api.structures.DD;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;

final class JobInfoAnswer {

	private JobInfoAnswer() {
	}

	/** Jobs of the stand-in have run when submitted, so a known job is on the output queue (OUTPUT). */
	static String of(HciStandIn host, HciConnectionToken token, Element req) throws HciServicesException {
		String jobId = req.getChildText("jobid");
		Path directory = HciStandIn.root().resolve("jes").resolve(jobId);
		if (!Files.isRegularFile(directory.resolve(HciStandIn.JOB_FILE))) {
			return HciStandIn.response("0016", "1504 Job " + jobId + " not found");
		}
		Properties job = HciStandIn.properties(directory);
		Element steps = new Element("steps");
		for (DD dd : host.getDDList(token, null, jobId)) {
			int lines = lines(host.getSpoolContent(token, null, jobId, dd.getName(), dd.getDSID())).length;
			steps.addContent(new Element("step").addContent(new Element("id").setText(Integer.toString(dd.getDSID())))
					.addContent(new Element("name").setText(dd.getStepName())).addContent(new Element("procstep").setText(dd.getProcStep()))
					.addContent(new Element("ddname").setText(dd.getName()))
					.addContent(new Element("dsname").setText(job.getProperty("owner") + "." + job.getProperty("name") + "." + jobId + ".D" + dd.getDSID() + "." + dd.getName()))
					.addContent(new Element("linect").setText(Integer.toString(lines))).addContent(new Element("lrecl").setText("133")));
		}
		return HciStandIn.response("0000", "Job " + jobId + " found", new Element("responsedata").addContent(new Element("job")
				.addContent(new Element("name").setText(job.getProperty("name"))).addContent(new Element("status").setText("OUTPUT"))
				.addContent(new Element("returncode").setText("RC=" + job.getProperty("rc"))).addContent(steps)));
	}

	/**
	 * The lines of the spool file that a JOBINFO dsname (owner.name.jobid.Ddsid.ddname) names, from the
	 * first line asked for, at most the line count asked for.
	 */
	static String spool(HciStandIn host, HciConnectionToken token, Element req) throws HciServicesException {
		String[] dsn = req.getChildText("spooldsn").split("\\.");
		String[] lines = lines(host.getSpoolContent(token, null, dsn[dsn.length - 3], dsn[dsn.length - 1], Integer.parseInt(dsn[dsn.length - 2].substring(1))));
		int first = Integer.parseInt(req.getChildText("spoolfromcnt"));
		int last = Math.min(lines.length, first - 1 + Integer.parseInt(req.getChildText("spoollinecnt")));
		Element file = new Element("spoolfile");
		for (int i = first - 1; i < last; i++) {
			file.addContent(new Element("line").setText(lines[i]));
		}
		return HciStandIn.response("0000", "Spool file " + req.getChildText("spooldsn"), new Element("responsedata")
				.addContent(new Element("spoolfromcnt").setText(Integer.toString(first)))
				.addContent(new Element("spoollinecnt").setText(Integer.toString(Math.max(0, last - first + 1)))).addContent(file));
	}

	/** A spool file's lines; a newline at its end ends the last line. */
	private static String[] lines(String spool) {
		return StringUtils.removeEnd(spool, "\n").split("\n", -1);
	}
}
