/*
 * Holds one component's name, type, its in/out data items wrapped in a single MDataContainer, and
 * its sub-component entries, as a node of the AST. Instances are made only through Builder, whose
 * build rejects a null or empty name or type. The constructor always leaves the container present,
 * possibly empty, so equals and the serializer call get() on it without checking. Equality and
 * hashing use name, type and the container, never the sub-components.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ASTNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents the data of a component.
 */
public class MComponentData extends ASTNode
{
	public static class Builder
	{
		private final List<MData> inputItems = new ArrayList<MData>();
		/**
		 * Collects the in/out items; build reads its children, so items added through
		 * addInputOutput or getInoutDataBuilder all end up in the component.
		 */
		private MData.Builder inoutDataBuilder = MData.createBuilder();
		/** List of the sub components data */
		private final List<SubComponentData> subComponents = new ArrayList<SubComponentData>();

		private String name;
		private String type;

		/**
		 * Copies name and type, starts a fresh item builder filled with copies rebuilt through
		 * fromMData, and appends the source's sub-component objects, which stay shared with the
		 * source.
		 */
		public Builder fromExisting(MComponentData data)
		{
			this.name = data.getName();
			this.type = data.getType();
			this.inoutDataBuilder = MData.createBuilder();
			this.inoutDataBuilder.addChilds(cloneData(data.getMDataContainer().get().getChildren()));

			this.subComponents.addAll(data.getSubComponents());
			return this;
		}

		private List<MData> cloneData(List<MData> datas)
		{
			List<MData> list = new ArrayList<MData>();
			for (MData mData : datas)
			{
				list.add(MData.createBuilder().fromMData(mData).build());
			}
			return list;
		}

		public MData.Builder getInoutDataBuilder()
		{
			return inoutDataBuilder;
		}

		/** Set the list of the sub components data */
		public Builder setSubComponents(List<SubComponentData> subcomponents)
		{
			// Appends rather than replaces, so calling this twice, or after fromExisting,
			// accumulates entries.
			subComponents.addAll(subcomponents);
			return this;
		}

		public Builder setName(String name)
		{
			this.name = name;
			return this;
		}

		public Builder setType(String type)
		{
			this.type = type;
			return this;
		}

		public Builder addInputOutput(MData mData)
		{
			inoutDataBuilder.addChild(mData);
			return this;
		}

		public Builder addInputOutput(List<MData> mDatas)
		{
			inoutDataBuilder.addChilds(mDatas);
			return this;
		}

		public List<SubComponentData> getSubComponents()
		{
			return subComponents;
		}

		public MComponentData build()
		{
			Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "Name cannot be null or empty");
			Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "Type cannot be null or empty");

			return new MComponentData(this);
		}
	}

	public static Builder createBuilder()
	{
		return new Builder();
	}

	/** Data */
	private Optional<MDataContainer> input = Optional.absent();

	/** List of the subcomponent data */
	private final List<SubComponentData> subComponents = new ArrayList<SubComponentData>();

	/** Name of the component */
	private final String name;

	/** Type of the component */
	private final String type;

	@Override
	public int hashCode()
	{
		// Seed 11199, then the multiply-by-31 mix of name, type and container.
		int res = 11199;
		res = 31 * res + this.name.hashCode();
		res = 31 * res + this.type.hashCode();

		if (this.input.isPresent())
		{
			res = 31 * res + this.input.get().hashCode();
		}

		return res;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof MComponentData)) return false;
		// equalsAttributes checks container presence first, so the get() calls below run only when
		// both containers exist.
		MComponentData that = (MComponentData) obj;

		// Compare component attributes
		if (!equalsAttributes(that)) return false;

		// Compare data items
		if (!getMDataContainer().get().equals(that.getMDataContainer().get())) return false;

		return true;
	}

	/**
	 * Same steps as equals, but the items are compared with the container's equalsData; a null
	 * argument gives false.
	 */
	public boolean equalsData(MComponentData that)
	{
		if (this == that) return true;
		if (that == null) return false;

		// Compare component attributes
		if (!equalsAttributes(that)) return false;

		// Compare data items
		if (!getMDataContainer().get().equalsData(that.getMDataContainer().get())) return false;

		return true;
	}

	private boolean equalsAttributes(MComponentData that)
	{
		if (!this.name.equals(that.name)) return false;

		if (!this.type.equals(that.type)) return false;

		if (this.getMDataContainer().isPresent() != that.getMDataContainer().isPresent()) return false;

		return true;
	}

	private MComponentData(Builder builder)
	{
		if (builder.inputItems.size() > 0) input = Optional.of(MDataContainer.create(builder.inputItems));
		// Items from inoutDataBuilder, when any, replace a container made from inputItems because
		// this assignment comes second. With no items in either, the next line uses an empty
		// container.
		if (builder.inoutDataBuilder.getChildren().size() > 0) input = Optional.of(MDataContainer.create(builder.inoutDataBuilder.getChildren()));
		if (!input.isPresent()) input = Optional.of(MDataContainer.create(Collections.<MData> emptyList()));
		// Copies the builder's list, so later changes to the builder do not reach this component.
		subComponents.addAll(builder.subComponents);

		name = builder.name;
		type = builder.type;
	}

	public String getName()
	{
		return name;
	}

	public Optional<MDataContainer> getMDataContainer()
	{
		return input;
	}

	@Override
	public List<MDataContainer> getChildren()
	{
		// A new list each call, holding the one container of a built instance.
		List<MDataContainer> list = Lists.newArrayList();
		if (input.isPresent()) list.add(input.get());
		return list;
	}

	public String getType()
	{
		return type;
	}

	public List<SubComponentData> getSubComponents()
	{
		// Returns the internal list itself, so changes made by the caller show up here and in
		// serialized output.
		return subComponents;
	}
}
