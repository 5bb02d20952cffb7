package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.execution.IReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for converting from the classes returned from the repository
 * server into the classes used by XaTester
 */
public class RestToIReferenceConverter {

	/**
	 * Only the raw JCL is carried over; the label and the datasets to delete are dropped.
	 */
	public static IReference convert(Reference reference) {
		return com.elnetec.xatester.xaunit.execution.Reference.create(reference.getRawJCL());
	}

	/**
	 * Keeps the input order. A null list throws NullPointerException.
	 */
	public static List<IReference> convert(List<Reference> references) {
		List<IReference> list = new ArrayList<IReference>();
		for (Reference ref : references) {
			list.add(com.elnetec.xatester.xaunit.execution.Reference.create(ref.getRawJCL()));
		}
		return list;
	}

}
