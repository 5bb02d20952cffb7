/*
 * Checks a version 3.3 host request against fixed limits before it is sent, each as a Guava
 * precondition, so the first breach throws IllegalArgumentException with a message that names the
 * limit. validate checks list sizes, then JCL line counts, then the serialized length.
 * validateComponentData separately walks resolved component data and rejects hexed items and
 * program-assigned pointers.
 */
package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataPathConstructor;
import com.elnetec.xatester.xaunit.data.MComponentData;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.data.MDataVerifier;
import com.elnetec.xatester.xaunit.data.MPointerDataType;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.IReference;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class HostRequestMessageValidatorV33 {
	
	/**
	 * Largest count of each list that a request may carry; validate reads them as upper bounds.
	 */
	private static final int SIZE_ADDITIONALLOAD = 8;
	private static final int SIZE_COPYBOOKS = 8;
	private static final int SIZE_COMPARES = 8;
	private static final int SIZE_COPYS = 8;
	private static final int SIZE_DELETES = 8;
	private static final int SIZE_JCLLIBS = 7;
	private static final int SIZE_JCL = 120;
	private static final int SIZE_EXPORT_FILES = 32;
	private static final int SIZE_IMPORT_FILES = 32;
	private static final int SIZE_MOCKUPS = 120;
	
	/**
	 * Each check throws on the first breach, so later limits are not checked once one fails.
	 */
	public static void validate(HostRequestMessageV33 message, IExecutionContext context) {
		
		Preconditions.checkArgument(
				message.getLoads().size() <= SIZE_ADDITIONALLOAD, 
				"Number of additional load libraries cannot be larger than %s", 
				SIZE_ADDITIONALLOAD);
		
		Preconditions.checkArgument(
			message.getMockups().size() <= SIZE_MOCKUPS, 
			"Number of component stubs cannot be larger than %s", 
			SIZE_MOCKUPS);
		
		Preconditions.checkArgument(
				message.getDatasetsToDelete().size() <= SIZE_DELETES, 
				"Number of datasets to delete cannot be larger than %s", 
				SIZE_DELETES);
		
		Preconditions.checkArgument(
				message.getPreReferences().size() <= SIZE_ADDITIONALLOAD, 
				"Number of additional load libraries cannot be larger than %s", 
				SIZE_ADDITIONALLOAD);
		
		Preconditions.checkArgument(
				message.getMemberNames().size() <= SIZE_COPYBOOKS, 
				"Number of copybooks cannot be larger than %s", 
				SIZE_COPYBOOKS);
		
		// Only COMPARE, EXECUTE and COPY requests have their snapshot data limited; any other
		// request type skips this check. Here the size must be strictly below the constant, so
		// with SIZE_COMPARES 8 a COMPARE request with 7 snapshots passes and one with 8 fails.
		if (message.getType() == HostRequestMessageV33.RequestType.COMPARE) {
			Preconditions.checkArgument(
					message.getSnapshotData().size() < SIZE_COMPARES, 
					"Number of compare datasets cannot be larger than %s", 
					SIZE_COMPARES);
		} else if (message.getType() == HostRequestMessageV33.RequestType.EXECUTE) {
			Preconditions.checkArgument(
					message.getSnapshotData().size() < SIZE_COMPARES, 
					"Number of compare datasets cannot be larger than %s", 
					SIZE_COMPARES);
		} else if (message.getType() == HostRequestMessageV33.RequestType.COPY) {
			Preconditions.checkArgument(
					message.getSnapshotData().size() < SIZE_COPYS, 
					"Number of copy datasets cannot be larger than %s", 
					SIZE_COPYS);
		}
		
		if (message.getReferences().size() > 0) {
			// Count the JCL lines over all references
			int size = 0;
			for (IReference ref : message.getReferences()) {
				if (!Strings.isNullOrEmpty(ref.getRawJCL())) {
					// StringUtils.split treats each character of the line separator as a delimiter
					// and merges adjacent ones, so blank lines add nothing. For example, raw JCL
					// of three lines plus another of four gives 7, well under SIZE_JCL.
					size += StringUtils.split(ref.getRawJCL(), IOUtils.LINE_SEPARATOR).length;
				}
			}
			Preconditions.checkArgument(
					size <= SIZE_JCL, 
					"Number of JCL lines cannot be larger than %s", 
					SIZE_JCL);
		}
		
		// Pre references are counted the same way but checked against SIZE_JCLLIBS, so their JCL
		// may total at most 7 lines.
		if (message.getPreReferences().size() > 0) {
			// Count the JCL lines over all pre references
			int size = 0;
			for (IReference ref : message.getPreReferences()) {
				if (!Strings.isNullOrEmpty(ref.getRawJCL())) {
					size += StringUtils.split(ref.getRawJCL(), IOUtils.LINE_SEPARATOR).length;
				}
			}
			Preconditions.checkArgument(
					size <= SIZE_JCLLIBS, 
					"Number of pre JCL lines cannot be larger than %s", 
					SIZE_JCLLIBS);
		}
		
		// The length check comes last, after every count limit has passed.
		validateRequestLength(message, context);
	
	}

	/**
	 * Checks the serialized request length against the environment's max request length; a max of 0 disables the check.
	 * @param request
	 * @param context
	 */
	public static void validateRequestLength(HostRequestMessageV33 request, IExecutionContext context) {
		// A max of 1000 rejects a serialized request of 1000 characters and accepts one of 999.
		if (context.getEnvironment().getMaxRequestLength() == 0) {
			return;
		}  else {
			// If there is a configured MaxRequestLength, check the request lenght against it.  The request length must be less than that defined in limit. 
			Preconditions.checkArgument(request.serialize().length() < context.getEnvironment().getMaxRequestLength(), "Request too long. Actual request length for the zOS agent is %s while the max request length is %s. The MAXREQUEST parameter at the zOS agent must be increased to handle larger requests", request.serialize().length(), context.getEnvironment().getMaxRequestLength());
		}
	}
	
	public static void validateComponentData(MComponentData metaData, IDataContainer resolvedData) {
		
		// Mapping first attaches metadata to the data items, so the pointer check below can see
		// each item's MData.
		if (!resolvedData.getMDataContainer().isPresent()) {
			//If the data has not yet been mapped against meta data it is mapped now.
			MDataVerifier.mapMData(metaData.getMDataContainer().get(), resolvedData);
		}
		
		
		
		resolvedData.accept(new IVisitor() {
			
			@Override
			public void visit(IASTNode element) {
				if (element instanceof IDataItem) {
					IDataItem dataItem = (IDataItem)element;
					// The hexed check comes before the metadata check, so it applies to every data
					// item, even one without MData.
					if (dataItem.isHexed()) {
						throw new IllegalArgumentException("DataItem: " + DataPathConstructor.constructPath(dataItem).getPath() + " has property hexed set to true which is not supported by the zOS agent version 1.4.1");
					}
					if (dataItem.getMData().isPresent()) {
						MData mData = dataItem.getMData().get();
						// The cast to MPointerDataType relies on the type reporting Pointer.
						if (mData.getType().getType() == MDataType.Type.Pointer) {
							MPointerDataType pointerType = (MPointerDataType)mData.getType();
							if (pointerType.isProgramAssigned()) {
								throw new IllegalArgumentException("DataItem: " + DataPathConstructor.constructPath(dataItem).getPath() + " of type Pointer has property isProgramAssigned set to true which is not supported by the zOS agent version 1.4.1");							
							}
						}
					}
				}
			}
		});
		
	}
	
	
	
}
