/*
 * Holds the DD name and dataset name of a snapshot restore entry and reports its type as RESTORE
 * through the ISnapshotData interface. The two-argument constructor rejects null or empty names
 * using Guava preconditions, while the no-argument constructor leaves both fields null.
 */
package com.elnetec.xatester.xaunit.data;

import com.elnetec.xatester.xaunit.ast.ISnapshotData;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

public class SnapshotRestoreData implements ISnapshotData {
	
	private String ddName;
	private String datasetName;
	
	public SnapshotRestoreData(String ddName, String datasetName) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(ddName), "ddName cannot be empty");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(datasetName), "datasetName cannot be empty");
		this.ddName = ddName;
		this.datasetName = datasetName;
	}
	
	public SnapshotRestoreData() {
	}
	
	public String getDdName() {
		return ddName;
	}

	public String getDatasetName() {
		return datasetName;
	}

	@Override
	public Type getType() {
		return Type.RESTORE;
	}

	@Override
	public int hashCode() {
		// The hash mixes both names with the constant RESTORE type. Equals compares only the two
		// names, which agrees with the hash because every instance reports the same type.
		List<Object> list = Lists.newArrayList();
        list.add(ddName);
        list.add(datasetName);
        list.add(getType());
        return Objects.hashCode(list.toArray());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof SnapshotRestoreData)) {
			return false;
		}
		SnapshotRestoreData that = (SnapshotRestoreData) obj;
		if (!ddName.equals(that.ddName)) {
			return false;
		}
		if (!datasetName.equals(that.datasetName)) {
			return false;
		}

		return true;
	}

}
