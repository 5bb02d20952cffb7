package com.elnetec.xatester.xaunit.data;

import java.util.List;

/**
 * MDataContainer is used for defining input/output parameters for
 * a series of tasks.  It has additional fields for defining if the
 * data being represented is a single item or an array of items.
 * 
 *
 */
public class MDataContainer extends MData {

	/**
	 * Whether or not the container is multiple or single argument.
	 */
	private boolean multiple=false;

	/**
	 * The multiple flag starts false and is set afterwards with setMultiple.
	 */
	public static MDataContainer create(String containerName, List<MData> items) {
		return new MDataContainer(createBuilder().addChilds(items).setName(containerName).setType(
					MDataFactory.createTypeStructure())
				);
	}
	
	public static MDataContainer create(List<MData> items) {
		return new MDataContainer(createBuilder().addChilds(items).setName("Container").setType(
				MDataFactory.createTypeStructure())
			);
	}

	/**
	 * At least one item is required; the rest are appended in order after it.
	 */
	public static MDataContainer create(MData firstItem, MData... items) {
		Builder builder = createBuilder().addChild(firstItem).setName("Container").setType(
				MDataFactory.createTypeStructure())
			;
		for (MData d : items) {
			builder.addChild(d);
		}
		
		return new MDataContainer(builder);
	}

	private MDataContainer(Builder builder) {
		super(builder);
	}
	
	/**
	 * @return the multiple
	 */
	public boolean isMultiple() {
		return multiple;
	}
	
	/**
	 * @param multiple the multiple to set
	 */
	public MDataContainer setMultiple(boolean multiple) {
		this.multiple = multiple;
		return this;
	}

}
