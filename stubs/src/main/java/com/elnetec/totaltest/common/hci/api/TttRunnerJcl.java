// Stand-in for the host's TTTRUNNR request (HCI API host side): the unit-test runner JCL the mainframe
// builds from the request (job card, runner step, load libraries, BININP/BINREF/BINRES, SYSOUT/TTOUT).
package com.elnetec.totaltest.common.hci.api;

import com.elnetec.totaltest.common.platform.util.JobNameChecker;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

final class TttRunnerJcl {

	private TttRunnerJcl() {
	}

	/** The runner job for the request; refs (the module's JCL references) are added to the runner step. */
	static List<String> of(Element req, List<String> refs) {
		List<String> jcl = new ArrayList<>();
		jcl.add("//" + JobNameChecker.generate(req.getChildText("userid"), "T") + " JOB (" + Strings.nullToEmpty(req.getChildText("accountinfo"))
				+ "),'TTTRUNNR',CLASS=A,MSGCLASS=X");
		String module = req.getChild("members") != null ? Strings.nullToEmpty(req.getChild("members").getChildText("membername")) : "";
		jcl.add("//RUNNER   EXEC PGM=TTTRUNNR,PARM='MODULE=" + module + ",STUBS=" + req.getChildText("tttstubs") + ",REPEAT="
				+ req.getChildText("tttrepeat") + ",DEBUG=" + req.getChildText("tttdebug") + "'");
		String dd = "//STEPLIB  DD DISP=SHR,DSN=";
		if (req.getChild("loads") != null) {
			for (Element load : req.getChild("loads").getChildren()) {
				if (!Strings.isNullOrEmpty(load.getText())) {
					jcl.add(dd + load.getText());
					dd = "//         DD DISP=SHR,DSN=";
				}
			}
		}
		jcl.add("//BININP   DD DISP=SHR,DSN=" + req.getChildText("bininp"));
		jcl.add("//BINREF   DD DISP=SHR,DSN=" + req.getChildText("binref"));
		jcl.add("//BINRES   DD DISP=(NEW,CATLG),DSN=" + req.getChildText("binres"));
		jcl.add("//SYSOUT   DD SYSOUT=*");
		jcl.add("//TTOUT    DD SYSOUT=*");
		jcl.addAll(refs);
		return jcl;
	}
}
