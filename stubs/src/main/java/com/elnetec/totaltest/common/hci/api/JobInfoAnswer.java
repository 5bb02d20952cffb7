// Stand-in for the host's JOBINFO request (HCI API host side): the state, return code and spool files
// of a job of the stand-in's JES, as XATZRESP response data; an unknown job answers 0016 with 1504.
package com.elnetec.totaltest.common.hci.api;

import com.elnetec.ecc.css.api.structures.DD;
import com.elnetec.totaltest.common.hci.api.host.HciConnectionToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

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
			int lines = host.getSpoolContent(token, null, jobId, dd.getName(), dd.getDSID()).split("\n", -1).length;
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
}
