package com.elnetec.xatester.xaunit.parsers;

import com.elnetec.xatester.xaunit.IXaUnit;
import com.elnetec.xatester.xaunit.ReferencableItemsVisitor;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.execution.ExecutionResult;
import com.elnetec.xatester.xaunit.execution.IExecutionResult;
import com.elnetec.xatester.xaunit.execution.IValidationContent;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.IVerificationResult.VerifyType;
import com.elnetec.xatester.xaunit.execution.ValidationContent;
import com.elnetec.xatester.xaunit.execution.VerificationResult;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates entire ast.
 *
 */
public class ASTValidator {

	/**
	 * Compares the given execution result with the content validation and creates a execution result for validation.
	 * 
	 * @param result the execution result created from the xaunit execution.
	 * @param validation the given validation content.
	 * @return the new execution result with the given, previous execution results and the comparison results with the AST and the 
	 * validation content. 
	 */
	public static IExecutionResult validate(IExecutionResult result, IValidationContent validation) {
		// Earlier verification results from the execution are carried over first, so the returned
		// result holds both the run's own checks and the validation findings.
		List<IVerificationResult> verifications = new ArrayList<>();
		verifications.addAll(result.getVerificationResults());
		IXaUnit validationUnit = validation.getXaUnit();
		
		// Both trees are flattened in visit order with no starting reference, and components are
		// then paired purely by position: the i-th actual component is compared with the i-th
		// expected one.
		ReferencableItemsVisitor actualVisitor = new ReferencableItemsVisitor(Optional.absent());
		ReferencableItemsVisitor expectedVisitor = new ReferencableItemsVisitor(Optional.absent());
		result.getResultXaUnit().getAST().visit(actualVisitor);
		validationUnit.getAST().visit(expectedVisitor);
		for(int i=0; i<actualVisitor.getComponents().size(); i++) {
			IXaReferencable actualComponent = actualVisitor.getComponents().get(i);
			// Extra actual components with no expected counterpart are reported one by one;
			// missing actual components are only caught by the count check after the loop.
			if (expectedVisitor.getComponents().size() <= i) {
				verifications.add(new VerificationResult(actualComponent, null, null, "Verification Component is missing", VerifyType.VALIDATION_MISSINGDATA));
			} else {
				IXaReferencable expectedComponent = expectedVisitor.getComponents().get(i);
				// Components the validation content excludes are skipped entirely, including their
				// data items.
				if (validation.validateComponent(expectedComponent)) {
					compare(actualComponent, expectedComponent, verifications, validation);
				}
			}
		}
		// Runs after the pairing loop so a size mismatch is always reported once, even when every
		// paired component matched. Example: 3 actual and 2 expected give one per-component entry
		// for the third plus this summary.
		if(actualVisitor.components.size() != expectedVisitor.components.size())
		{
			verifications.add(new VerificationResult(null, null, null, 
					"Expected result has " + expectedVisitor.getComponents().size() + " components while actual result has " + actualVisitor.getComponents().size(), 
					VerifyType.VALIDATION_MISSINGDATA));
		}
		return ExecutionResult.createValidationResult(result, validation, verifications);
	}

	private static void compare(IXaReferencable actualComponent, IXaReferencable expectedComponent, List<IVerificationResult> list, IValidationContent validation) {
		// A presence mismatch is recorded but comparison stops here, since the next check needs
		// data on both sides.
		if(actualComponent.getReferencableData().isPresent() != expectedComponent.getReferencableData().isPresent())
		{
			list.add(new VerificationResult(actualComponent, null, null, "One component has output while the other dont", VerifyType.VALIDATION_MISSINGDATA));
		} 
		if (actualComponent.getReferencableData().isPresent() && expectedComponent.getReferencableData().isPresent()) {
			// Referencable data is assumed to be an IDataContainer; any other type would fail the
			// cast with a ClassCastException.
			if (actualComponent.getReferencableData().get().getDataChildren().size() != expectedComponent.getReferencableData().get().getDataChildren().size()) {
				list.add(new VerificationResult(actualComponent, null, null, "Different number of data children", VerifyType.VALIDATION_MISSINGDATA));	
			} 
			// Children are still compared pairwise after a count mismatch, so matching leading
			// children are checked and surplus actual children are reported individually.
			compare(actualComponent, actualComponent.getReferencableData().get().getDataChildren(), expectedComponent, expectedComponent.getReferencableData().get().getDataChildren(), list, validation);
		}
	}

	private static void compare(IXaReferencable actualComponent, List<IDataItem> actualItems, IXaReferencable expectedComponent, List<IDataItem> expectedItems, List<IVerificationResult> list, IValidationContent validation) {
		// Only actual items drive the loop; surplus expected items are not reported here and rely
		// on the caller's child count check.
		for(int i=0; i<actualItems.size(); i++) {
			IDataItem actualItem = actualItems.get(i);
			if (expectedItems.size() <= i) {
				list.add(new VerificationResult(actualComponent, actualItem, null, "Number of data children are not equal", VerifyType.VALIDATION_MISSINGDATA));
			} else {
				IDataItem expectedItem = expectedItems.get(i);
				compare(actualComponent, actualItem, expectedComponent, expectedItem, list, validation);
			}
		}
	}

	/**
	 * Compares two set of data items. 
	 * 
	 * @param actualComponent the component the data items belong to.
	 * @param actualItem the actual data items. 
	 * @param expectedItem the expected data items.
	 * @param list the list which holds the verification results. 
	 */
	public static void compare(IXaReferencable actualComponent, List<IDataItem> actualItem, List<IDataItem> expectedItem, List<IVerificationResult> list) {
		// An empty built validation content is passed, and the same component is used as both
		// actual and expected, so item filtering depends only on that default content.
		compare(actualComponent, actualItem, actualComponent, expectedItem, list, new ValidationContent.Builder().build());
	}

	private static void compare(IXaReferencable actualComponent, IDataItem actualItem, IXaReferencable expectedComponent, IDataItem expectedItem, List<IVerificationResult> list, IValidationContent validation) {		
		// Filtering is decided on the expected side, so an item excluded by the validation content
		// is skipped along with its whole subtree.
		if (!validation.validateDataItem(expectedComponent, expectedItem)) {
			return;
		}
		if (actualItem.getDataChildren().size() != expectedItem.getDataChildren().size())
		{
			list.add(new VerificationResult(actualComponent, actualItem, expectedItem, "Number of data children are not equal", VerifyType.VALIDATION_MISSINGDATA));
		}
		// Items where either side has a value are treated as leaves and compared by equals; only
		// items without a value on both sides are descended into. A leaf's children are therefore never compared beyond the
		// count check above.
		if (actualItem.getValue().isPresent() || expectedItem.getValue().isPresent()) {
			if (!actualItem.equals(expectedItem)) {
				StringBuilder b = new StringBuilder("Values are not equal. ").append("Actual:")
						.append(actualItem.getValue().isPresent() ? actualItem.getValue().get() : "").append(" Expected:")
						.append(expectedItem.getValue().isPresent() ? expectedItem.getValue().get() : ""); 
				list.add(new VerificationResult(actualComponent, actualItem, expectedItem, b.toString(), VerifyType.VALIDATION_FIELD));
			}
		} else {
			compare(actualComponent, actualItem.getDataChildren(), expectedComponent, expectedItem.getDataChildren(), list, validation);
		}
	}
}
