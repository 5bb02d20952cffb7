package com.elnetec.xatester.xaunit.platforms;

import com.elnetec.xatester.xaunit.data.MBitDataType;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MDataFactory;
import com.elnetec.xatester.xaunit.data.MDataType;
import com.elnetec.xatester.xaunit.data.MStructureDataType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayDeque;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdom2.Element;

public class ProcessAlignment {
	
	/**
	 * Aligns the two entries on top of the storage queue and wraps them into a generated structure
	 * @param storageQue
	 * @param elementsList
	 * @param deque
	 */
	public static void buildStorageMap(
			ArrayDeque<Pair> storageQue,
			ArrayDeque<Element> elementsList, 
			ArrayDeque<ArrayDeque<?>> deque
			) {
	
		Pair firstPair = null;
		Pair secondPair = null;
		MData firstData = null;
		MData secondData = null;
		MData parentMdata = null;
		// The queue is used as a stack, so the entry pushed last is the second item in storage
		// order; popping in this order keeps first and second in layout sequence.
		secondPair = storageQue.pop();
		firstPair = storageQue.pop();
		firstData = (MData) firstPair.getKey();
		secondData = (MData) secondPair.getKey();
		
		/**
		 * Align the first element in the stack; first element is always the first in the data block
		 */
		if(firstPair.getValue() instanceof Element) {			
			// The parent is taken from the first entry only when it is an element; a generated
			// wrapper arriving as the first entry has no parent to pass on.
			parentMdata = (MData) firstData.getParent();
			// An element in the first position begins the data block, so it starts at offset 0 and
			// its end follows from its own length.
			firstData.setAlignStart(0.0);
			firstData.setAlignEnd(getStorageOffset(firstData));
		}
		
		/**
		 * Align the second element in the stack
		 */
		if(secondPair.getValue() instanceof Element) {
			if(parentMdata==null) parentMdata = (MData) secondData.getParent();
			// Unaligned bit data packs directly after the first item at bit granularity, so it
			// skips the 8-byte stepping search in mapDataType.
			if(isUnAlignedBitDataType(secondData)) {
				mapBitDatType(firstData, secondData);				
			}else {
			mapDataType(firstData, secondData, 0);
			}
		}else {
			// A wrapper carried over from an earlier pass keeps its start as the base offset, so
			// its position is searched relative to where it already sits.
			mapDataType(firstData, secondData, secondData.getAlignStart());
		}
		
		double x;
		boolean isAlignStartUpdated = false;
		boolean isAlignEndUpdated = false;
		Double alignmentValues[] = firstData.getAlignValues();
		
		/**
		 * if alignment or gap between the first element and the second element has a gap
		 * fill the gap with fillers and revaluate the alignment
		 */
		if(!isUnAlignedBitDataType(firstData) && (new BigDecimal(secondData.getAlignStart() - firstData.getAlignEnd()).
				setScale(1,RoundingMode.HALF_UP).doubleValue()>1) || 
				new BigDecimal(secondData.getAlignStart() - firstData.getAlignEnd()).
				setScale(1,RoundingMode.HALF_UP).doubleValue()>Double.valueOf("0.1") ) {
			if(!firstData.getType().getType().equals(MDataType.Type.Structure)) {
				// Alignment values are tried from the highest down, so the first item moves to the
				// latest slot that still ends at or before the second item's start.
				for(int i = alignmentValues.length-1; i>=0;i--) {
					x=alignmentValues[i].doubleValue();
					if(getAdjustedEndValue(x, firstData)<= secondData.getAlignStart()){					
						double j=getAdjustedEndValue(x, firstData);
						// Walks back from the adjusted end to the chosen slot; only the first step
						// becomes the new end, and the slot reached becomes the new start.
						while(j>x) {
							 if(!isAlignEndUpdated) {
								 firstData.setAlignEnd(getPreviousValue(firstData, j));
								 isAlignEndUpdated = true;
							 }
							
							j=getPreviousValue(firstData, j);
						}
						if(!isAlignStartUpdated) {
							firstData.setAlignStart(j);
							isAlignStartUpdated = true;
						}
						break;
					}
				}
			}
			else {
				for(int i = alignmentValues.length-1; i>=0;i--) {
					x=alignmentValues[i].doubleValue();
					if(firstData.getAlignStart()!=x) {
						// For a structure, a slot is used only if the structure placed there would
						// end past its current end and still not run into the second item.
						if(firstData.getAlignEnd()<(x+firstData.getCumulativeLength())){
							if((x+firstData.getCumulativeLength()) <= secondData.getAlignStart()){
								double j;
								for(j=firstData.getAlignStart()+x+firstData.getCumulativeLength();
									j>(firstData.getAlignStart()+x);j--){
									if(!isAlignEndUpdated) {
										firstData.setAlignEnd(getPreviousValue(firstData, j));
										isAlignEndUpdated = true;
									}
								}
								if(!isAlignStartUpdated) {
									firstData.setAlignStart(j);
									isAlignStartUpdated = true;
								}
								break;
							}
						}
					}
				}
			}
		}
				
		
		buildElemnentList(elementsList, parentMdata, secondPair, firstPair, deque);
		
		}
	
	/**
	 * Map element of data type
	 * @param firstData
	 * @param secondData
	 * @param offset
	 */
	private static void mapDataType(MData firstData, MData secondData, double offset) {
		boolean isMapped = false;
		double j;
		// Candidate offsets advance in 8-byte rounds over the second item's alignment values until
		// one lies past the first item's end; this loop only ends when such a value is found.
		for(int i=0;isMapped==false;i+=8) {
			for(double x:secondData.getAlignValues()) {
				 j=x+offset+i;
				if(j>firstData.getAlignEnd()){
					secondData.setAlignStart(j);
					secondData.setAlignEnd(getStorageOffset(secondData));
					isMapped = true;
					break;
				}
			}
			if(isMapped) break;			   
		}
	}
	
	/**
	 * Map element of bit data type variables
	 *
	 * @param firstData
	 * @param secondData
	 */
	private static void mapBitDatType(MData firstData, MData secondData) {
		if(isUnAlignedBitDataType(firstData)) {
			// A bit field directly after another unaligned bit field starts on the next bit, or on
			// the next byte once the current byte is full.
			secondData.setAlignStart(new BigDecimal(getNextBitValue(firstData.getAlignEnd())).
					setScale(1,RoundingMode.HALF_UP).doubleValue());
			secondData.setAlignEnd(getStorageOffset(secondData));
		}else {
			secondData.setAlignStart(getNextByteValue(firstData.getAlignEnd()));
			secondData.setAlignEnd(getStorageOffset(secondData));
		}
	}
	
	/**
	 * Get end data type ending position
	 * @param alignValue
	 * @param data
	 * @return
	 */
	private static double getAdjustedEndValue(double alignValue, MData data) {
		// For unaligned bit data the byte.bit digits are joined into one integer and rendered in
		// octal, so bit positions carry past 7 into the next byte.
		double value = new BigDecimal(alignValue+data.getAlignmentStorageRequirementBytes()).
				setScale(1,RoundingMode.HALF_UP).doubleValue();
		
		if(isUnAlignedBitDataType(data)) {
			String[] digits = Double.toString(value).split("\\.");
			int wholeNumber = Integer.parseInt(digits[0]+digits[1]);
			String octalString = Integer.toOctalString(wholeNumber); 
			return new BigDecimal(Double.parseDouble(octalString) * 0.1).
					setScale(1,RoundingMode.HALF_UP).doubleValue();
		}
		else {
			return value;
		}
	}
	
	/**
	 * Steps back one position: one bit in byte.bit notation for unaligned bit data, otherwise one byte
	 * @param data
	 * @param j
	 * @return
	 */
	private static double getPreviousValue(MData data, double j) {
		if(isUnAlignedBitDataType(data)) {
			int index = Integer.parseInt(Double.toString(j).split("\\.")[1]);
			if(index==0) {
				// In byte.bit notation with 8 bits per byte, stepping back from bit 0 lands on bit
				// 7 of the previous byte: 5.0 - 0.3 = 4.7.
				return j=new BigDecimal(j-0.3).setScale(1,RoundingMode.HALF_UP).doubleValue();
			}
			else {
				return j=new BigDecimal(j-0.1).setScale(1,RoundingMode.HALF_UP).doubleValue();
			}
		}else {
			return j-1;
		}
	}
	
	/**
	 * Returns the start of the byte following the given end position
	 * @param alignEnd
	 * @return
	 */
	private static double getNextByteValue(double alignEnd) {
		int index = Integer.parseInt(Double.toString(alignEnd).split("\\.")[1]);
		if(index==0) {
			return alignEnd+=1;
		}
		else {
			// A partly used byte rounds up to the next whole byte: 3.4 becomes 4.0.
			return Math.ceil(alignEnd);
		}
	}
	
	/**
	 * Returns the position of the bit following the given end position
	 * @param alignEnd
	 * @return
	 */
	private static double getNextBitValue(double alignEnd) {
		int index = Integer.parseInt(Double.toString(alignEnd).split("\\.")[1]);
		if(index==0) {
			return alignEnd+=0.1;
		}else {
			// A field ending on bit 7 has no bits left in that byte, so the next bit is bit 0 of
			// the following byte.
			int offset = 8-index;
			if(offset>1) {
				return alignEnd+=0.1;
			}else {
				return Math.ceil(alignEnd);				
			}
		}
	}
	/**
	 * Returns the end position of the data item, starting from its aligned start
	 * @param data
	 * @return
	 */
	public static double getStorageOffset(MData data){
		if(data.getType() instanceof MBitDataType && (data.getVariableLengthType()==null || 
				data.getVariableLengthType().isEmpty())) {
			int index = Integer.parseInt(Double.toString(data.getAlignStart()).split("\\.")[0]);
			int decimal = Integer.parseInt(Double.toString(data.getAlignStart()).split("\\.")[1]);
			// Counts the bits that spill past the start byte; e.g. start 2.5 with length 5 gives
			// 5-(8-5)=2, so the end is 2+1+0+(2-1)*0.1 = 3.1.
			int newDecimal = data.getType().getLength()-(8-decimal);
			double offset = 0;
			
			if(newDecimal>0) {
				offset=index+1+newDecimal/8+((newDecimal % 8)-1)*0.1;
			}else {
				offset=index+(8+newDecimal-1)*0.1;
			}
		
			return new BigDecimal(offset).
					setScale(1,RoundingMode.HALF_UP).doubleValue();
		}
		
		else if (data.getType() instanceof MStructureDataType) {
			
			int[] currentCount = Stream.of(Double.toString(data.getAlignStart()).split("\\.")).mapToInt(Integer::parseInt).toArray();
			int[] objectCount = Stream.of(Double.toString(data.getCumulativeLength()).split("\\.")).mapToInt(Integer::parseInt).toArray();
			int bitCount = currentCount[1]+objectCount[1];			
			// A whole-byte sum means the end is the last byte of the preceding byte, so one is
			// subtracted; bits above 7 carry into the byte count.
			int byteCount = bitCount==0?currentCount[0]+objectCount[0]-1:currentCount[0]+objectCount[0];
			byteCount+=bitCount/8;
			bitCount = bitCount%8;
			return new BigDecimal(byteCount+(double) bitCount*0.1).
					setScale(1,RoundingMode.HALF_UP).doubleValue();
		}else {
			// Ends are inclusive: a 4-byte item at 10 ends at 13.
			return data.getAlignStart()+data.getType().getBytes()-1;
		}
	}
	
	private static double getFillerCount(MData firstData, MData secondData) {
		if(isUnAlignedBitDataType(firstData)) {
			if(isUnAlignedBitDataType(secondData)) {
				return 0;
			}else {
				int[] firstIndex = Stream.of(Double.toString(firstData.getAlignEnd()).split("\\.")).mapToInt(Integer::parseInt).toArray();
				int[] secondIndex = Stream.of(Double.toString(secondData.getAlignStart()).split("\\.")).mapToInt(Integer::parseInt).toArray();
				// The bit gap counts whole bits between the inclusive end and the start: end 1.3
				// and start 2.0 gives 16-11-1 = 4 filler bits.
				int biteOffset = secondIndex[0]*8+secondIndex[1]-(firstIndex[0]*8+firstIndex[1])-1;		
				return new BigDecimal(biteOffset).
						setScale(1,RoundingMode.HALF_UP).doubleValue();
			}
		}else {
			// With inclusive ends, end 7 and start 12 leaves 4 filler bytes.
			return secondData.getAlignStart()-firstData.getAlignEnd()-1;
		}
	}
	
	/**
	 * Return a boolean value to indicate if the assignment data type is non-aligned bit data type
	 * @param data
	 * @return
	 */
	private static boolean isUnAlignedBitDataType(MData data) {
		if(data.getType().getType().equals(MDataType.Type.Bit) && 
				data.getType().getAlign()==0 && 
				(data.getVariableLengthType()==null || 
				data.getVariableLengthType().isEmpty())
				) {
				return true;
		}else if(data.getType().getType().equals(MDataType.Type.Structure) && data.getName().equalsIgnoreCase("XML_GEN_WRAPPER")) {
			MData lastChild = data.getChildren().get(data.getChildren().size()-1);
			return isUnAlignedBitDataType(lastChild);
		}
		return false;
	}
	
	/**
	 * Add cumulative bits to bytes
	 * @param currentLength
	 * @param objectLength
	 * @return
	 */
	public static double updateCumulativeLengthCounter(double currentLength,double objectLength) {
		int[] currentCount = Stream.of(Double.toString(currentLength).split("\\.")).mapToInt(Integer::parseInt).toArray();
		int[] objectCount = Stream.of(Double.toString(objectLength).split("\\.")).mapToInt(Integer::parseInt).toArray();
		int bitCount = currentCount[1]+objectCount[1];
		int byteCount = currentCount[0]+objectCount[0];
		// Bits above 7 carry into bytes: 1.5 plus 0.6 gives 11 bits, which becomes 2.3.
		byteCount+=bitCount/8;
		bitCount=bitCount%8;
		return new BigDecimal(byteCount+bitCount*0.1).
				setScale(1,RoundingMode.HALF_UP).doubleValue();
	}
	
	
    /**
     * Wraps both entries and any filler into a generated structure and adds their elements,
     * with pad elements, to the element list
     * @param elementsList
     * @param parentMdata
     * @param secondPair
     * @param firstPair
     * @param deque
     */
	private static void buildElemnentList(ArrayDeque<Element> elementsList, 
			MData parentMdata,
			Pair secondPair,
			Pair firstPair,
			ArrayDeque<ArrayDeque<?>> deque) {
		
		MData firstData = (MData) firstPair.getKey();
		MData secondData = (MData) secondPair.getKey();
		double fillerCount = getFillerCount(firstData, secondData);
		
		//Wrap both entries and the filler into a generated structure
		MData.Builder wrapper = MData.createBuilder().setName("XML_GEN_WRAPPER");
		wrapper.addChild(firstData);
		double cumulativeLength  = 0;
		// The larger of the accumulated length and the storage requirement is counted, so nested
		// wrappers keep their full size.
		if(firstData.getCumulativeLength()>firstData.getAlignmentStorageRequirementBytes()) {
			cumulativeLength = updateCumulativeLengthCounter(cumulativeLength,firstData.getCumulativeLength());
		}else {
			cumulativeLength = updateCumulativeLengthCounter(cumulativeLength,firstData.getAlignmentStorageRequirementBytes());
		}
		if(fillerCount>0) {
			if(isUnAlignedBitDataType(firstData)) {
				int fillerCountInt = ((Double) fillerCount).intValue();
				wrapper.addChild(MDataFactory.createBit("GEN_FIELD", fillerCountInt,0));				
				// After a bit filler, the length rounds up to a whole byte because the filler
				// closes the partly used byte.
				cumulativeLength = Math.ceil(cumulativeLength);
			}else {
				wrapper.addChild(MDataFactory.create("GEN_FIELD",((Double) fillerCount).intValue()));
				cumulativeLength+=fillerCount;
			}
		}
		
		wrapper.addChild(secondData);
		if(secondData.getCumulativeLength()>secondData.getAlignmentStorageRequirementBytes()) {
			cumulativeLength = updateCumulativeLengthCounter(cumulativeLength,secondData.getCumulativeLength());
		}else {
			cumulativeLength = updateCumulativeLengthCounter(cumulativeLength,secondData.getAlignmentStorageRequirementBytes());
		}

		MData wrapperMData = wrapper.build();		
		wrapperMData.setCumulativeLength(cumulativeLength);
		
		// When no further work is queued, the result is written into the parent; otherwise the
		// wrapper is pushed back so it can be paired with the next entry.
		if(deque.isEmpty() && parentMdata!=null) {
			parentMdata.setAlignStart(wrapperMData.getAlignStart());
			parentMdata.setAlignEnd(wrapperMData.getAlignEnd());
			parentMdata.setCumulativeLength(cumulativeLength);
		}else {
			ArrayDeque<Pair<MData, Element>> el = new ArrayDeque<Pair<MData, Element>>();			
			el.push(Pair.of(wrapperMData,null));
			deque.push(el);
		}

		
		//Build element data list
		if(secondPair.getValue() instanceof Element) {
			if(firstData.getType().getType().equals(MDataType.Type.Structure)) {
				if(fillerCount>0) {
					elementsList.add(buildPadElement(fillerCount,firstData));
				}
				elementsList.add((Element)secondPair.getValue());
			}else {
				// The list is also used as a stack: push puts an element in front and add puts it
				// at the end, so the order of these calls sets the order of the element list.
				elementsList.push((Element)secondPair.getValue());
			}
		}
		if(firstPair.getValue() instanceof Element) {
			if(secondData.getType().getType().equals(MDataType.Type.Structure)) {
				if(fillerCount>0) {
					elementsList.push(buildPadElement(fillerCount,(MData) firstPair.getKey()));
				}
				
				elementsList.push((Element)firstPair.getValue());
			}else {
				if(fillerCount>0) {
					elementsList.push(buildPadElement(fillerCount,(MData) firstPair.getKey()));
				}
				elementsList.push((Element)firstPair.getValue());
			}
		}
		// When both items are structures, neither element was added above, so only the filler is
		// appended.
		if(firstData.getType().getType().equals(MDataType.Type.Structure) &&
				secondData.getType().getType().equals(MDataType.Type.Structure)) {
			if(fillerCount>0) {
				if(isUnAlignedBitDataType(firstData)) {
					elementsList.add(buildPadElement(fillerCount,firstData));
				}else {
					elementsList.add(buildPadElement(fillerCount,null));
				}
			}
		}		
	}
	
	/**
	 * Builds a filler element; bit filler for unaligned bit data, character filler otherwise
	 * @param fillerCount
	 * @param mData
	 * @return
	 */
	private static Element buildPadElement(double fillerCount, MData mData) {
		Element el = new Element("F").addContent(
				new Element("Fn").setText("-pad-"));
		// Bit fillers are emitted as zero bits; all other fillers are emitted as characters of the
		// same count.
		if(mData!=null && isUnAlignedBitDataType(mData)) {
			return el.addContent(new Element("Fat").setText("u"))
			.addContent(new Element("Ft").setText("Z"))
			.addContent(new Element("Fl").setText(String.valueOf(((Double) fillerCount).intValue())))
			.addContent(new Element("Fv").setText(StringUtils.repeat("0", 
					((Double) fillerCount).intValue()))).addContent(new Element("Fs").setText("false"))
			.addContent(new Element("Fdp").setText("0"));
		}else {
			return el.addContent(new Element("Ft").setText("C"))
					.addContent(new Element("Fl").setText(String.valueOf(((Double) fillerCount).intValue())))
					.addContent(new Element("Fv").setText(StringUtils.repeat("X", 
							((Double) fillerCount).intValue())))
					.addContent(new Element("Fs").setText("false"))
					.addContent(new Element("Fdp").setText("0"));
		}		
	}
}
