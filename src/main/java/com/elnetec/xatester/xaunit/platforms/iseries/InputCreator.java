/*
 * Converts one MData parameter definition and its data items into an input ProgramParameter.
 * createInputParameter gets the AS400 type from AS400DatatypeConverter, records it in the caller's
 * typeMap for later output parsing, and sets the serialized input bytes. getInputDataInBytes
 * recurses through structures and concatenates member bytes in member order; it serializes arrays
 * and scalar values directly.
 */
package com.elnetec.xatester.xaunit.platforms.iseries;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.google.common.base.Preconditions;
import com.ibm.as400.access.AS400Array;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Structure;
import com.ibm.as400.access.ProgramParameter;

import java.beans.PropertyVetoException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class InputCreator {
	private final static String TAG = "ISeries";

	/**
	 * The output buffer length comes from mData's byte length, so the host returns a buffer of
	 * that size for OutputParser.
	 */
	public static ProgramParameter createInputParameter(MData mData, List<IDataItem> dataItems, Map<MData, AS400DataType> typeMap, String codepage, ILogger logger)
			throws PropertyVetoException {
		// Example: an MData with count 3 needs exactly three data items; otherwise an
		// IllegalArgumentException is thrown.
		Preconditions.checkArgument(mData.getCount() == dataItems.size(), "MData count must be equal number of dataitems");
		ProgramParameter param = new ProgramParameter();
		// 1 = pass by value
		param.setParameterType(1);
		
		AS400DataType dataType = AS400DatatypeConverter.getAS400DataType(mData, codepage);
		// This entry must be present, because ISeriesExecutor reads it to parse the output.
		typeMap.put(mData,dataType);
		param.setInputData(getInputDataInBytes(mData, dataItems, dataType, logger));
		
		param.setOutputDataLength(mData.getByteLength());
		return param;
	}
	
	private static byte[] getInputDataInBytes(MData mData, List<IDataItem> dataItems, AS400DataType dataType, ILogger logger) {
		Preconditions.checkArgument(mData.getCount() == dataItems.size(), "MData count must be equal number of dataitems");
		// For a structure, only the first data item is used. Its children are matched to structure
		// members by index j, so the MData children must be in the same order as the members.
		if (dataType instanceof AS400Structure) {
			AS400Structure structure = (AS400Structure) dataType;
			IDataItem item = dataItems.get(0);
			logger.log(TAG, Severity.VERBOSE_E,"Parameter name: ",mData.getName()," is a structure, now setting up its children" );
			Object[] objs = new Object[mData.getChildren().size()];
			byte[] total = new byte[0];
			// objs serves only for its length, which is the number of MData children.
			for (int j = 0; j < objs.length; j++) {
				AS400DataType as400Child = structure.getMembers(j);
				MData mChild = mData.getChildren().get(j);
				List<IDataItem> children = AS400DatatypeConverter.findRelevantChildren(mChild, item.getDataChildren());
				logger.log(TAG, Severity.VERBOSE_E,"Child name: ",mChild.getName()," type:", mChild.getType().toString()," will be set up");
				byte[] bytes = getInputDataInBytes(mChild, children, as400Child, logger);
				total = ArrayUtils.addAll(total, bytes);
			}
			return total;
		}
		// For an array, the whole data item list becomes one Java object, and the array type
		// serializes it as a single block.
		if (dataType instanceof AS400Array) {
			AS400Array array = (AS400Array)dataType;
			logger.log(TAG, Severity.VERBOSE_E,"Parameter name: ",mData.getName()," type:", mData.getType().toString()," is an array of AS400 type:",array.getType().getClass().getSimpleName()," with count:", mData.getCount());
			Object obj = AS400DatatypeConverter.getJavaObjectFromDataItemArray(mData, dataItems);
			logger.log(TAG, Severity.VERBOSE_E,"Parameter name: ",mData.getName()," type:", mData.getType().toString()," added as an array of AS400 type:",array.getType().getClass().getSimpleName());
			return array.toBytes(obj);
		}
		// For a scalar, the logged value comes from the first data item.
		logger.log(TAG, Severity.VERBOSE_E,"Parameter name: ",mData.getName()," type:", mData.getType().toString()," value:", dataItems.get(0).getValue().get()," added as AS400 type:",dataType.getClass().getSimpleName() );
		return dataType.toBytes(AS400DatatypeConverter.getJavaObjectFromDataItem(mData, dataItems));
	}
}
