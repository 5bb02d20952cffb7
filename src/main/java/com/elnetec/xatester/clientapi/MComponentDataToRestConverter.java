/*
 * Converts a parsed xaunit MComponentData into the REST MComponentData. It copies the name and
 * type, converts each child of the optional data container into an input item, and for each
 * subcomponent copies only its module name. The MData and MDataType overloads pass straight
 * through to MDataToRestConverter.
 */
package com.elnetec.xatester.clientapi;

import com.elnetec.xatester.xaunit.data.MDataContainer;

public class MComponentDataToRestConverter
{

	public static MComponentData convert(com.elnetec.xatester.xaunit.data.MComponentData mComponentData)
	{
		final MComponentData mComponentDataNew = new MComponentData();
		mComponentDataNew.setName(mComponentData.getName());
		mComponentDataNew.setType(mComponentData.getType());
		// With no container, no input items are added.
		if (mComponentData.getMDataContainer().isPresent())
		{
			final MDataContainer mDataContainer = mComponentData.getMDataContainer().get();
			
			// Input items keep the order of the container's children.
			for (com.elnetec.xatester.xaunit.data.MData mData : mDataContainer.getChildren())
			{
				mComponentDataNew.getInputItems().add(convert(mData));
			}
		}
		// Only the module name moves across; any other subcomponent data is dropped.
		for (com.elnetec.xatester.xaunit.data.SubComponentData subComponentDataOld : mComponentData.getSubComponents())
		{
			final SubComponentData subComponentData = new SubComponentData();
			subComponentData.setModuleName(subComponentDataOld.getModuleName());		
			mComponentDataNew.getSubComponents().add(subComponentData);
		}
		return mComponentDataNew;
	}
	
	/**
	 * Java chooses among the three convert overloads by the argument's static type, so this one
	 * serves the loop above.
	 */
	public static MData convert(com.elnetec.xatester.xaunit.data.MData mDataOld)
	{
		return MDataToRestConverter.convert(mDataOld);
	}
	
	public static MDataType convert(com.elnetec.xatester.xaunit.data.MDataType mDataTypeOld)
	{
		return MDataToRestConverter.convert(mDataTypeOld);
	}
}
