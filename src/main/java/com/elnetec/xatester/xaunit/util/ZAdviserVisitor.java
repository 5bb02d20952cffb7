/*
 * Walks a test document's tree and records which test types and component kinds it contains, with
 * counts for a few of them, so a caller can decide whether mainframe skeletons are needed. Each
 * node passed to visit sets flags from the executable's language type id or, failing that, from
 * its class. A subscript node loads the unit it references and walks that unit's tree with this
 * same visitor, so its contents add to the same totals. Flags and counters are only ever raised,
 * so one instance serves one analysis, and its results are read through the getters after the
 * walk.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.exceptions.ParseException;
import com.elnetec.xatester.xaunit.extensions.COMPONENTComponent;
import com.elnetec.xatester.xaunit.extensions.DataStoreComponent;
import com.elnetec.xatester.xaunit.extensions.IfComponent;
import com.elnetec.xatester.xaunit.extensions.IterateDataComponent;
import com.elnetec.xatester.xaunit.extensions.JobComponent;
import com.elnetec.xatester.xaunit.extensions.LogComponent;
import com.elnetec.xatester.xaunit.extensions.MQReceiveComponent;
import com.elnetec.xatester.xaunit.extensions.MQSendComponent;
import com.elnetec.xatester.xaunit.extensions.ReadRemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.RemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.SQLSelectComponent;
import com.elnetec.xatester.xaunit.extensions.SQLUpdateComponent;
import com.elnetec.xatester.xaunit.extensions.ScopeComponent;
import com.elnetec.xatester.xaunit.extensions.SoapServiceComponent;
import com.elnetec.xatester.xaunit.extensions.SpoolFileComponent;
import com.elnetec.xatester.xaunit.extensions.SubscriptComponent;
import com.elnetec.xatester.xaunit.extensions.VariableComponent;
import com.elnetec.xatester.xaunit.extensions.VerifyComponent;
import com.elnetec.xatester.xaunit.extensions.VerifyRemoteFileComponent;
import com.elnetec.xatester.xaunit.extensions.WaitComponent;
import com.elnetec.xatester.xaunit.extensions.WriteRemoteFileComponent;
import com.elnetec.xatester.xaunit.parsers.XaUnitParser;
import com.google.common.base.Optional;

import java.io.FileInputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.jdom2.JDOMException;

/**
 * Visitor class which goes through a full test document to determine if it needs Z skeletons or not
 */
public class ZAdviserVisitor implements IVisitor {

	//indicates the test type
	private boolean fileaidCompare = false;
	private boolean enterpriseData = false;
	private boolean unitTest = false;
	private boolean functionalTest = false;
	
	//indicates if the test has a specific component
	private boolean job = false;
	private boolean sqlSelect = false;
	private boolean sqlUpdate = false;
	private boolean verifyRemoteFile = false;
	private boolean readRemoteFile = false;
	private boolean writeRemoteFile = false;
	private boolean remoteFile = false;
	private boolean spoolFile = false;
	private boolean verify = false;
	private boolean iterateData = false;
	private boolean variable = false;
	private boolean ifElement = false;
	private boolean dataStore = false;
	private boolean log = false;
	private boolean mqReceive = false;
	private boolean mqSend = false;
	private boolean scope = false;
	private boolean soapService = false;
	private boolean subscriptElement = false;
	private boolean wait = false;
	/**
	 * Set once any functional test has a non-empty mockup list.
	 */
	private boolean mockups = false; 
	
	// statistics
	private int numberOfFunctionalTests = 0;
	private int numberOfUnitTests = 0;
	private int numberOfJobs = 0;
	private int numberOfVerifyRemoteFiles = 0;
	private int numberOfSQLSelects = 0;

	private int numberOfElements = 0; //counts visited test executables

	/**
	 * Unit whose file path anchors relative subscript paths; it is swapped for the subscript's
	 * unit while that subscript's tree is being walked.
	 */
	private IXaUnit xaUnit;

	/**
	 * Constructor
	 * 
	 * @param xaUnit		xaunit object
	 */
	public ZAdviserVisitor(IXaUnit xaUnit) {
		super();
		this.xaUnit = xaUnit;
	}
	
	/**
	 * Returns the subscript's unit if it is already attached; otherwise resolves its path and
	 * parses the file. It returns absent when the path is relative and the current unit has no
	 * file path, when the file does not exist, or when parsing fails.
	 */
	private Optional<IXaUnit> loadSubscript(SubscriptComponent sub) {
		
		//return it directly if already present
		if(sub.getSubscriptXaUnit().isPresent()) {
			return sub.getSubscriptXaUnit();
		}
		
		//otherwise lets try to load it
		IPath path = null;

		//full path
		if(sub.getSubscriptPath().isAbsolute()) {
			path = sub.getSubscriptPath();

		//relative path, lets remove the file name
		} else if(xaUnit.getFilePath().isPresent()) {
			// Resolves against the directory of the current unit, e.g. current file
			// /tests/a/main.xml and subscript path sub/x.xml give /tests/a/sub/x.xml.
			path = xaUnit.getFilePath().get().removeLastSegments(1).append(sub.getSubscriptPath());
		}

		//file exists, lets load it
		if(path != null && path.toFile().exists()) {
			try {
				// The resolved path is passed to the parser so the loaded unit has its own file
				// path, which anchors any subscripts nested inside it.
				return Optional.of(XaUnitParser.parse(new FileInputStream(path.toFile()), Optional.of(path)));
			} catch (JDOMException | IOException | ParseException e) {
				//ignore
			}
		}
		
		//XaUnit object absent
		return Optional.absent();
	}
	
	/**
	 * Classifies one node at a time. Subscripts are expanded first, and then the node itself is
	 * classified if it is executable.
	 */
	@Override
	public void visit(IASTNode node) {
		
		if(node instanceof SubscriptComponent) {
			SubscriptComponent sub = (SubscriptComponent) node;
			
			//load the subscript object
			Optional<IXaUnit> subUnit = this.loadSubscript(sub);
			if(subUnit.isPresent()) {
				// The parent unit is kept in a local variable, so nested subscripts stack
				// naturally, each restoring its own parent when its walk ends.
				IXaUnit parentUnit = xaUnit;
				xaUnit = subUnit.get();
				try {
					subUnit.get().getAST().accept(this);
				} finally {
					xaUnit = parentUnit;
				}
			}
		}
			
		if(node instanceof IXaExecutable) {
			// Counts every executable node, including the nodes inside expanded subscripts.
			numberOfElements++;
			IXaExecutable executable = (IXaExecutable) node;
			
			//test case type
			if("Unittest".equalsIgnoreCase(executable.getLangTypeId())) {
				unitTest = true;
				numberOfUnitTests ++;
			} else if("EnterpriseData".equalsIgnoreCase(executable.getLangTypeId())) {
				enterpriseData = true;
			} else if("FileAIDCompare".equalsIgnoreCase(executable.getLangTypeId())) {
				fileaidCompare = true;
			} else if(node instanceof COMPONENTComponent) {
				functionalTest = true;
				numberOfFunctionalTests++;
				if(!((COMPONENTComponent)node).getMockups().isEmpty()) {
					mockups = true;
				}
				
			//child element
			} else if(node instanceof JobComponent) {
				job = true;
				numberOfJobs++;
			} else if(node instanceof SQLSelectComponent) {
				sqlSelect = true;
				numberOfSQLSelects++;
			} else if(node instanceof SQLUpdateComponent) {
				sqlUpdate = true;
			} else if(node instanceof VerifyRemoteFileComponent) {
				verifyRemoteFile = true;
				numberOfVerifyRemoteFiles++;
			} else if(node instanceof ReadRemoteFileComponent) {
				readRemoteFile = true;
			} else if(node instanceof WriteRemoteFileComponent) {
				writeRemoteFile = true;
			} else if(node instanceof RemoteFileComponent) {
				remoteFile = true;
			} else if(node instanceof SpoolFileComponent) {
				spoolFile = true;
			} else if(node instanceof VerifyComponent) {
				verify = true;
			} else if(node instanceof IterateDataComponent) {
				iterateData = true;
			} else if(node instanceof VariableComponent) {
				variable = true;
			} else if(node instanceof IfComponent) {
				ifElement = true;
			} else if(node instanceof DataStoreComponent) {
				dataStore = true;
			} else if(node instanceof LogComponent) {
				log = true;
			} else if(node instanceof MQReceiveComponent) {
				mqReceive = true;
			} else if(node instanceof MQSendComponent) {
				mqSend = true;
			} else if(node instanceof ScopeComponent) {
				scope = true;
			} else if(node instanceof SoapServiceComponent) {
				soapService = true;
			} else if(node instanceof SubscriptComponent) {
				subscriptElement = true;
			} else if(node instanceof WaitComponent) {
				wait = true;
			}
		}
	}

	public int getNumberOfFunctionalTests() {
		return numberOfFunctionalTests;
	}

	public int getNumberOfUnitTests() {
		return numberOfUnitTests;
	}

	public int getNumberOfJobs() {
		return numberOfJobs;
	}

	public int getNumberOfVerifyRemoteFiles() {
		return numberOfVerifyRemoteFiles;
	}

	public int getNumberOfSQLSelects() {
		return numberOfSQLSelects;
	}

	public boolean isMockups() {
		return mockups;
	}

	public boolean isUnitTest() {
		return unitTest;
	}

	/**
	 * Reports the same flag as isFunctionalTest.
	 */
	public boolean isRequiresEnvironment() {
		return functionalTest;
	}

	public boolean isFunctionalTest() {
		return functionalTest;
	}

	public boolean isJob() {
		return job;
	}

	public boolean isSqlSelect() {
		return sqlSelect;
	}

	public boolean isSqlUpdate() {
		return sqlUpdate;
	}

	public boolean isVerifyRemoteFile() {
		return verifyRemoteFile;
	}

	public boolean isReadRemoteFile() {
		return readRemoteFile;
	}

	public boolean isWriteRemoteFile() {
		return writeRemoteFile;
	}

	public boolean isRemoteFile() {
		return remoteFile;
	}

	public boolean isSpoolFile() {
		return spoolFile;
	}

	public boolean isVerify() {
		return verify;
	}

	public boolean isIterateData() {
		return iterateData;
	}

	public boolean isVariable() {
		return variable;
	}

	public boolean isIfElement() {
		return ifElement;
	}

	public boolean isDataStore() {
		return dataStore;
	}

	public boolean isLog() {
		return log;
	}

	public boolean isMqReceive() {
		return mqReceive;
	}

	public boolean isMqSend() {
		return mqSend;
	}

	public boolean isScope() {
		return scope;
	}

	public boolean isSoapService() {
		return soapService;
	}

	public boolean isSubscriptElement() {
		return subscriptElement;
	}

	public boolean isWait() {
		return wait;
	}

	public boolean isEnterpriseData() {
		return enterpriseData;
	}

	public boolean isFileaidCompare() {
		return fileaidCompare;
	}

	/**
	 * True when the walk saw a functional test or any read, write or verify remote file component;
	 * false otherwise, including for a walk that has not run.
	 */
	public boolean isRequireMainframeSkeletons() {
		if(functionalTest || readRemoteFile || writeRemoteFile || verifyRemoteFile) {
			return true;
		}
		
		return false;
	}
	
}
