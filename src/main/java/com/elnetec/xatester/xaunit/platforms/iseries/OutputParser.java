/*
 * Turns a program parameter's output bytes back into data items, using the AS400 type recorded
 * when the input was built. Arrays are flattened so that each element becomes a separate item
 * under the parameter's name. A structure becomes one item whose children come from recursively
 * parsing its members, and a scalar becomes one item holding its trimmed string value.
 */
package com.elnetec.xatester.xaunit.platforms.iseries;

import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataFactory.Builder;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.ibm.as400.access.AS400Array;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Structure;
import com.ibm.as400.access.ProgramParameter;

import java.util.ArrayList;
import java.util.List;

public class OutputParser {
	private final static String TAG = "EBCDICOutput";
	
	/**
	 * Reads the output buffer the host filled in for this parameter.
	 */
	public static List<IDataItem> parseOutput(MData mData, AS400DataType type, ProgramParameter param, ILogger logger) {
		return parseOutput(mData, type, type.toObject(param.getOutputData()), logger);
	}

	/**
	 * Same conversion for bytes that do not come from a ProgramParameter.
	 */
	public static List<IDataItem> parseOutput(MData mData, AS400DataType type, byte [] bytes, ILogger logger) {
		return parseOutput(mData, type, type.toObject(bytes), logger);
	}
	
	private static List<IDataItem> parseOutput(MData mData, AS400DataType type, Object outputObject, ILogger logger) {
		List<IDataItem> list = new ArrayList<>();
		// An array of N elements yields N sibling items, each named after mData, rather than one
		// item holding N children.
		if(type instanceof AS400Array) {
			logger.log(TAG, Severity.VERBOSE_E, "Output param: ", mData.getName()," is an Array, now setting up array...");
			AS400Array array = (AS400Array)type;
			AS400DataType targetType = array.getType();
			Object [] objs = (Object[])outputObject;
			for (Object obj : objs) {
				list.addAll(parseOutput(mData,targetType,obj,logger));
			}
			return list;
		}
		
		Builder builder = DataFactory.createBuilder().setName(mData.getName());
		if(type instanceof AS400Structure) {
			logger.log(TAG, Severity.VERBOSE_E, "Output param: ", mData.getName()," is a structure, now iterating through its children...");
			AS400Structure as400Structure = (AS400Structure) type;
			Object[] output = (Object[])outputObject;
			// Members are matched to MData children by index i, in the same order as on input.
			for (int i = 0; i < output.length; i++) {
				AS400DataType childType = as400Structure.getMembers(i);
				builder.addDataItems(parseOutput(mData.getChildren().get(i), childType, output[i], logger));
			}
		} else {
			logger.log(TAG, Severity.VERBOSE_E, "Output param child: ", mData.getName()," converted from AS400 encoding to type:", mData.getType()," value:", outputObject);
			// The value is stored as its trimmed string form, so a padded character field "ABC   "
			// becomes "ABC".
			builder.addDataItem(DataFactory.create(outputObject.toString().trim()));
		}
		list.add(builder.build());
		return list;
	}

}
