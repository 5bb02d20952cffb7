/*
 * Asks the host about one remote dataset over a socket and turns the XML reply into a
 * DatasetSettings bean. The constructor loads a GetInfoDatasetBuilder with the dataset name and
 * socket type, and the inherited base class takes that request through getBuilder. retrieve then
 * reads the reply held in the inherited response field. It parses sizes, allocations, volume,
 * organisation, SMS flag and record format from the reply root's child elements, and derives a
 * dataset type from the organisation code. retrieve only has data to work on after a reply has
 * been stored in that field.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.extensions.WriteRemoteFileComponent;
import com.elnetec.xatester.xaunit.platforms.HostRequestMessage;
import com.elnetec.xatester.xaunit.platforms.IEnvironment;
import com.google.common.base.Strings;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class GetInfoAboutRemoteFileStrategy extends AbstractSocketStrategy<GetInfoAboutRemoteFileStrategy.DatasetSettings>{
	
	/**
	 * Mutable holder for dataset attributes, where int fields default to 0. retrieve never sets
	 * unit name, unit type, member name or disposition, so on a bean it returns those stay null.
	 */
	public static class DatasetSettings {
		private int recordLength;
		private int blockSize;
		private String volumnName;
		private String dsOrg;
		private String unitName;
		private WriteRemoteFileComponent.UnitType unitType;
		private int primaryAllocation;
		private int secondaryAllocation;
		private int directoryBlockCount;
		private WriteRemoteFileComponent.DatasetType datasetType;
		private String memberName;
		private WriteRemoteFileComponent.DispositionType disposition;
		private String recordFormat;
		private boolean sms;

		/**
		 * @return the recordLength
		 */
		public int getRecordLength() {
			return recordLength;
		}

		/**
		 * @param recordLength
		 *            the recordLength to set
		 */
		public void setRecordLength(int recordLength) {
			this.recordLength = recordLength;
		}

		/**
		 * @return the blockSize
		 */
		public int getBlockSize() {
			return blockSize;
		}

		/**
		 * @param blockSize
		 *            the blockSize to set
		 */
		public void setBlockSize(int blockSize) {
			this.blockSize = blockSize;
		}

		/**
		 * @return the volumnName
		 */
		public String getVolumnName() {
			return volumnName;
		}

		/**
		 * @param volumnName
		 *            the volumnName to set
		 */
		public void setVolumnName(String volumnName) {
			this.volumnName = volumnName;
		}

		/**
		 * @return the unit
		 */
		public String getUnitName() {
			return unitName;
		}

		/**
		 * @param unitName
		 *            the unit to set
		 */
		public void setUnitName(String unitName) {
			this.unitName = unitName;
		}

		/**
		 * @return the unitType
		 */
		public WriteRemoteFileComponent.UnitType getUnitType() {
			return unitType;
		}

		/**
		 * @param unitType
		 *            the unitType to set
		 */
		public void setUnitType(WriteRemoteFileComponent.UnitType unitType) {
			this.unitType = unitType;
		}

		/**
		 * @return the primaryAllocation
		 */
		public int getPrimaryAllocation() {
			return primaryAllocation;
		}

		/**
		 * @param primaryAllocation
		 *            the primaryAllocation to set
		 */
		public void setPrimaryAllocation(int primaryAllocation) {
			this.primaryAllocation = primaryAllocation;
		}

		/**
		 * @return the secondaryAllocation
		 */
		public int getSecondaryAllocation() {
			return secondaryAllocation;
		}

		/**
		 * @param secondaryAllocation
		 *            the secondaryAllocation to set
		 */
		public void setSecondaryAllocation(int secondaryAllocation) {
			this.secondaryAllocation = secondaryAllocation;
		}

		/**
		 * @return the directoryBlockCount
		 */
		public int getDirectoryBlockCount() {
			return directoryBlockCount;
		}

		/**
		 * @param directoryBlockCount
		 *            the directoryBlockCount to set
		 */
		public void setDirectoryBlockCount(int directoryBlockCount) {
			this.directoryBlockCount = directoryBlockCount;
		}

		/**
		 * @return the datasetType
		 */
		public WriteRemoteFileComponent.DatasetType getDatasetType() {
			return datasetType;
		}

		/**
		 * @param datasetType
		 *            the datasetType to set
		 */
		public void setDatasetType(WriteRemoteFileComponent.DatasetType datasetType) {
			this.datasetType = datasetType;
		}

		/**
		 * @return the memberName
		 */
		public String getMemberName() {
			return memberName;
		}

		/**
		 * @param memberName
		 *            the memberName to set
		 */
		public void setMemberName(String memberName) {
			this.memberName = memberName;
		}

		/**
		 * @return the disposition
		 */
		public WriteRemoteFileComponent.DispositionType getDisposition() {
			return disposition;
		}

		/**
		 * @param disposition
		 *            the disposition to set
		 */
		public void setDisposition(WriteRemoteFileComponent.DispositionType disposition) {
			this.disposition = disposition;
		}

		public boolean isSms() {
			return sms;
		}

		public void setSms(boolean sms) {
			this.sms = sms;
		}

		public String getRecordFormat() {
			return recordFormat;
		}

		public void setRecordFormat(String recordFormat) {
			this.recordFormat = recordFormat;
		}

		public String getDsOrg() {
			return dsOrg;
		}

		public void setDsOrg(String dsOrg) {
			this.dsOrg = dsOrg;
		}
		
	}	
	
	/**
	 * Built once per strategy in the constructor and handed out unchanged by getBuilder, so every
	 * request this instance makes names the same dataset.
	 */
	private final HostRequestMessage.GetInfoDatasetBuilder builder;
	private final static XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
	
	/**
	 * socketType goes both to the base class and into the request builder; datasetName is kept
	 * only inside the builder.
	 */
	public GetInfoAboutRemoteFileStrategy(final IEnvironment.SocketType socketType, final String datasetName, final ILogger logger, final String tag) {
		super(socketType, logger, tag);
		this.builder = new HostRequestMessage.GetInfoDatasetBuilder();
		this.builder.setDatasetName(datasetName).setSocketType(socketType);
	}

	/**
	 * Supplies the base class with the request to send, already filled in by the constructor.
	 */
	@Override
	protected HostRequestMessage.RequestBuilder<?> getBuilder() {
		return builder;
	}

	@Override
	public DatasetSettings retrieve(IProgressMonitor monitor) throws Exception {
		// Every lookup below reads a direct child of this root element by name.
		final Element root = response.getResponseData().get();
		logger.log(tag, "Dataset info received from Host in responsedata", ILogger.Severity.VERBOSE);
		final DatasetSettings content = new DatasetSettings();
		// JDOM's getChildText returns null for a missing child, so a missing blksize, lrecl,
		// recfm, pri or sec fails with a NullPointerException at trim. A non-numeric value fails
		// with NumberFormatException. Either way the exception leaves retrieve and no bean is
		// returned. Trimming lets padded text parse, e.g. " 80 " becomes 80.
		content.setBlockSize(Integer.parseInt(root.getChildText("blksize").trim()));
		content.setRecordLength(Integer.parseInt(root.getChildText("lrecl").trim()));
		content.setRecordFormat(root.getChildText("recfm").trim());
		content.setPrimaryAllocation(Integer.parseInt(root.getChildText("pri").trim()));
		content.setSecondaryAllocation(Integer.parseInt(root.getChildText("sec").trim()));
		// dir is optional: when it is missing or empty the parse is skipped and
		// directoryBlockCount stays 0, as for a reply that carries no directory count.
		if (!Strings.isNullOrEmpty(root.getChildText("dir"))) {
			content.setDirectoryBlockCount(Integer.parseInt(root.getChildText("dir").trim()));
		}
		// volume and dsorg are stored exactly as received, not trimmed, and are null when their
		// elements are missing.
		content.setVolumnName(root.getChildText("volume"));
		content.setDsOrg(root.getChildText("dsorg"));
		// parseBoolean yields true only for "true" in any letter case; a missing element or any
		// other text gives false.
		content.setSms(Boolean.parseBoolean(root.getChildText("sms")));
		
		// Matching is exact and case-sensitive on the untrimmed dsorg: "PO" gives PDS and "PO-E"
		// gives LIBRARY. "PS", null and any other value such as "po" or "PO " all give NONE.
		if("PS".equals(content.getDsOrg())) {
			content.setDatasetType(WriteRemoteFileComponent.DatasetType.NONE);
		}else if("PO".equals(content.getDsOrg())) {
			content.setDatasetType(WriteRemoteFileComponent.DatasetType.PDS);
		}else if("PO-E".equals(content.getDsOrg())) {
			content.setDatasetType(WriteRemoteFileComponent.DatasetType.LIBRARY);
		}else {
			content.setDatasetType(WriteRemoteFileComponent.DatasetType.NONE);
		}
		
		return content;
	}
	
}
