package com.elnetec.xatester.xaunit;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IComponent;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaComponent;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.data.DataItemUtil;
import com.elnetec.xatester.xaunit.data.DataPathVerifier;
import com.elnetec.xatester.xaunit.extensiondata.DataExtension;
import com.elnetec.xatester.xaunit.extensiondata.XaUnitDataRegistry;
import com.elnetec.xatester.xaunit.extensions.XaComponentRegistry;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * Performs static validation on all elements of a XaUnit Model. Verifys component properties,
 * reference names, etc are all valid.
 *
 */
public class XaUnitStaticValidator {

	/**
	 * A single failed validation check.
	 *
	 */
	public static class ValidationError {
		private final String messsage;
		private final IXaComponent component;
		private final Optional<IDataItem> dataItem;
		/**
		 * A value of -1 means no line; validate() uses it for errors that belong to no component.
		 */
		private int lineNumber = -1;


		/**
		 * Constructor.
		 *
		 * @param messsage error message text
		 * @param component associated AST component
		 */
		public ValidationError(String messsage, IXaComponent component) {
			this.messsage = messsage;
			this.component = component;
			// The component must not be null here, since its line number is read at once.
			this.lineNumber = component.getLineNumber();
			this.dataItem = Optional.absent();
		}

		/**
		 * Constructor.
		 *
		 * @param messsage error message text
		 * @param component associated AST component
		 * @param lineNumber error line number
		 */
		public ValidationError(String messsage, IXaComponent component, int lineNumber) {
			this.messsage = messsage;
			this.component = component;
			this.lineNumber = lineNumber;
			this.dataItem = Optional.absent();
		}

		/**
		 * Constructor.
		 *
		 * @param messsage error message text
		 * @param component associated AST component
		 * @param lineNumber error line number
		 * @param dataItem associated data item
		 */
		public ValidationError(String messsage, IXaComponent component, int lineNumber, IDataItem dataItem) {
			this.messsage = messsage;
			this.component = component;
			this.dataItem = Optional.fromNullable(dataItem);
			this.lineNumber = lineNumber;
		}

		/**
		 * @return the dataItem
		 */
		public Optional<IDataItem> getDataItem() {
			return dataItem;
		}

		/**
		 * Returns the AST component with the error.
		 */
		public IXaComponent getComponent() {
			return component;
		}

		/**
		 * Returns the error message text.
		 */
		public String getMesssage() {
			return messsage;
		}

		/**
		 * Returns the error line number.
		 */
		public int getLineNumber() {
			return lineNumber;
		}

	}

	private final IXaUnit xaUnit;
	private boolean componentUnderTestFound;
	private final boolean testVariablePaths;
	private List<ValidationError> errors;

	/**
	 * Constructor.
	 *
	 * @param xaUnit IXaUnit to validate
	 */
	public XaUnitStaticValidator(IXaUnit xaUnit) {
		this.xaUnit = xaUnit;
		testVariablePaths = true;
	}

	/**
	 * Constructor that allows you to ignore variable path processing.
	 *
	 * @param xaUnit IXaUnit to validate
	 */
	public XaUnitStaticValidator(IXaUnit xaUnit, boolean testVariablePaths) {
		this.xaUnit = xaUnit;
		this.testVariablePaths = testVariablePaths;
	}

	/**
	 * Returns a List of any errors found by {@link #validate()}. Errors are also always available
	 * directly from the returned value of {@link #validate()}.
	 */
	public List<ValidationError> getErrors() {
		// errors stays null until validate() runs, so this acts as the ordering check.
		Preconditions.checkArgument(errors != null, "getErrors() cannot be invoked before validate()");
		return errors;
	}

	/**
	 * This performs the component validation on the whole xaUnit. Returns a List of all validation
	 * errors.
	 */
	public List<ValidationError> validate() {
		errors = new ArrayList<ValidationError>();

		// With no name under test the check counts as already passed; otherwise some visited
		// component must match it.
		componentUnderTestFound = !xaUnit.getComponentNameUnderTest().isPresent();

		// Iterate through all IXaComponents using a visitor delegate to the IValidator on parsers
		// that implement IXaComponent.
		xaUnit.getAST().accept(new IVisitor() {
			@Override
			public void visit(IASTNode node) {
				if (node instanceof IXaComponent) {
					IXaComponent component = (IXaComponent) node;
					Optional<IXaComponentFactory<IXaComponent>> factory = XaComponentRegistry.getInstance().getFactory(
							component);
					if (factory.isPresent()) {
						// Each factory's cache is cleared straight after its validation, so cached
						// state does not carry over to the next component.
						errors.addAll((factory.get()).getValidator().validate(component, xaUnit));
						// Clear the factory cache now we are done with it
						factory.get().clearCache();
					}
				}

				if (node instanceof IXaReferencable) {
					IXaReferencable ref = (IXaReferencable) node;
					if (ref.getId().isPresent() && ref.getId().get().length() > 0) {
						// Every referencable with a non-empty id starts a full second pass over
						// the AST, so cost grows with the square of the node count.
						ReferencableWIthSubscriptsVisitor visitor = new ReferencableWIthSubscriptsVisitor(xaUnit.getFilePath(), Optional.of(ref));

						xaUnit.getAST().accept(visitor);
						if (visitor.getIds().contains(ref.getId().get())) {
							// The lookup result is cast without a check, which relies on getIds()
							// containing only ids of referencables.
							IXaReferencable existingref = visitor.getReferenceable(ref.getId().get()).get();
							// These are identity comparisons against the literal, so they only
							// match interned strings; a duplicate is allowed only when both sides
							// are variables.
							if (ref.getLangTypeId() != "Variable" || existingref.getLangTypeId() != "Variable") {
								errors.add(
										new ValidationError("ID:" + ref.getId().get() + " has already been defined.", ref,
												node.getLineNumber()));
							}
						} else if (StringUtils.containsAny(ref.getId().get(), "-/,.#&%()+*^´`?!\" ")) {
							errors.add(new ValidationError("ID:" + ref.getId().get()
									+ " cannot contain any of the characters: -/,.#&%()+* ^´`?!\\\"",
									ref,
									node.getLineNumber()));
						}

					}
				}
				// A component counts toward the name under test only if it is also an
				// IXaComponent, and names are matched ignoring case.
				if (node instanceof IComponent && node instanceof IXaComponent) {

					IComponent component = (IComponent) node;
					if (xaUnit.getComponentNameUnderTest().isPresent()
							&& xaUnit.getComponentNameUnderTest().get().equalsIgnoreCase(component.getComponentName())) {
						componentUnderTestFound = true;
					}
				}

				// When the flag is false, variable path checks are skipped entirely.
				if ((node instanceof IDataItem) && testVariablePaths) {
					IDataItem item = (IDataItem) node;
					// Make sure the data item belongs to a parent executable
					Optional<IXaExecutable> containingParent = node instanceof IXaExecutable ? Optional
							.of((IXaExecutable) node) : DataItemUtil.getContainingParent(item, IXaExecutable.class);

					// Items without a value, or with no executable around them, are skipped, and
					// so is their expected value.
					if (item.getValue().isPresent()
							&& containingParent.isPresent()) {
						String value = item.getValue().get();
						// Only values that start with "=" or contain "${" are treated as paths;
						// for example "=A.B" and "x${y}" are verified, and "abc" is not.
						if (value.startsWith("=") || value.contains("${")) {
							errors.addAll(DataPathVerifier.verify(value, xaUnit, item, containingParent));
						}

						// expected
						if (item.getExpected().isPresent()) {
							String value1 = item.getExpected().get();
							if (value1.startsWith("=") || value1.contains("${")) {
								errors.addAll(DataPathVerifier.verify(value1, xaUnit, item, containingParent));
							}
						}

					}
				}
			}
		});

		if (!componentUnderTestFound) {
			errors.add(new ValidationError("Component under test '"
					+ xaUnit.getComponentNameUnderTest().get()
					+ "' could not be found",
					null, -1));
		}

		// Verify external data extension data
		for (DataExtension extension : XaUnitDataRegistry.getInstance().getExtensions()) {
			if (extension.isRequired()) {
				Optional<String> value = xaUnit.getExtensionData().getValue(extension.getKey());
				// A required key fails when it is absent or set to "".
				if (!(value.isPresent() && !value.get().isEmpty())) {
					// These errors have no component and line -1, so consumers must allow a null
					// getComponent().
					errors.add(new ValidationError("Required data for '"
							+ extension.getLabel()
							+ "'("
							+ extension.getKey()
							+ ") has not been set",
							null, -1));
				}
			}
		}
		return errors;
	}

}
