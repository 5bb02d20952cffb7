/*
 * Walks the data items of a test tree and checks each active item in one of three ways: against a
 * failure already stored on it, against a JavaScript verify expression, or against an expected
 * value. It collects every mismatch it finds. An IXaExecutable met during the walk becomes the
 * component that later failures are attributed to, so the executable has to be visited before its
 * data items. Every failure goes through handleError, which appends it to the error list, clears
 * the OK flag and marks the item as verified false. When a context is present, handleError also
 * records the failure in the execution cache and logs it. assertAgainstExpected offers the same
 * expected-value comparison as a static check that records nothing.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.IVisitor;
import com.elnetec.xatester.xaunit.IXaUnitOptions;
import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataPathConstructor;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MNumericDataType;
import com.elnetec.xatester.xaunit.data.StringDataItem;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.IVerificationResult;
import com.elnetec.xatester.xaunit.execution.VerificationResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.DoubleValidator;

/**
 * A visitor implementation that determines if any of the fields in the tree not equals to expected value or contains
 * false verify expression.
 * 
 */
public class ExpectedValueDataItemVisitor implements IVisitor
{
    /**
     * Executable that recorded failures belong to; replaced whenever visit meets an IXaExecutable,
     * and stays null if built and walked without one.
     */
    private IXaExecutable component;

    /**
     * When null, failures are only kept locally and verify expressions run without context
     * variables.
     */
    private final IExecutionContext context;

    /**
     * Supplies the case-insensitive compare switch; null means exact, case-sensitive comparison.
     */
    private IXaUnitOptions options;

    /**
     * Starts true and only handleError flips it to false; it is never reset, so one instance
     * reflects every item it has visited.
     */
    private boolean ok = true;

    List<IVerificationResult> errors = new ArrayList<IVerificationResult>();

    /**
     * Creates a new instance of the visitor.
     */
    public ExpectedValueDataItemVisitor(final IXaExecutable component, final IExecutionContext context)
    {
        this.component = component;
        this.context = context;
        // The context is dereferenced here and must not be null; if it has no XaUnit, options stay
        // null and comparisons are case-sensitive.
        if (context.getXaUnit() != null)
        {
            options = context.getXaUnit().getOptions();
        }
    }

    /**
     * Without a context, failures are neither cached nor logged, and verify expressions cannot see
     * context variables.
     */
    public ExpectedValueDataItemVisitor(final IXaExecutable component, IXaUnitOptions options)
    {
        this.component = component;
        this.context = null;
        this.options = options;
    }

    public ExpectedValueDataItemVisitor(IXaUnitOptions options)
    {
        this.component = null;
        this.context = null;
        this.options = options;
    }

    public ExpectedValueDataItemVisitor()
    {
        this.component = null;
        this.context = null;
    }

    @Override
    public void visit(final IASTNode node)
    {
        // Remembering the executable lets failures on data items visited after it be attributed to
        // it.
        if (node instanceof IXaExecutable)
        {
            component = (IXaExecutable) node;
        }
        else if (node instanceof IDataItem)
        {
            IDataItem item = (IDataItem) node;
            // Deactivated items are skipped entirely: no expression runs and no comparison is
            // made.
            if (item.isDeactive())
            {
                return;
            }
            // An item already marked false, for example by an earlier visit through handleError,
            // is reported again with its stored message instead of being re-evaluated; this takes
            // precedence over any verify expression or expected value.
            if (item.getVerifiedFalse().isPresent())
            {
                handleError(item, null, item.getVerifiedFalse().get());
            }
            // execute the expression
            else if (item.getVerifyExpression().isPresent())
            {
                String expression = item.getVerifyExpression().get();
                try
                {
                    Expression.Builder builder = Expression.createBuilder();
                    // Context variables are injected only when a context exists, because
                    // Expression.build rejects useContextVariables without one.
                    builder = builder.setContext(context).setUseContextVariables(context != null)
                            .setExpression(expression);
                    // A leaf with both value and metadata becomes a plain JavaScript value, a
                    // number for numeric types; otherwise the item's children are exposed as a
                    // structured 'value' object.
                    if (item.getValue().isPresent() && item.getMData().isPresent())
                    {
                        builder.addSimpleParameter("value", item
                                .getValue().get(), item.getMData().get());
                    }
                    else
                    {
                        builder.addParameter("value",
                                DataContainer.create(item.getDataChildren()));
                    }
                    Expression expressionObject = builder.build();
                    List<IDataItem> verify = expressionObject.execute();
                    // The expression must yield exactly one item holding a scalar; a structured
                    // result or several items are reported as an invalid expression rather than a
                    // failed check.
                    if (verify.size() == 1)
                    {
                        if (verify.get(0).getValue().isPresent())
                        {
                            // Boolean.parseBoolean accepts only 'true' in any letter case, so
                            // results like '1' or 'yes' count as false and are reported.
                            boolean verified = Boolean.parseBoolean(verify.get(0).getValue().get());
                            if (!verified)
                            {
                                handleError(
                                        item,
                                        null,
                                        StringUtils.join(new String[] {
                                                "The data item verified to invalid by the verify expression: ",
                                                expression,
                                                ". Expression result:" + verify.get(0).getValue().get() }));
                            }
                        }
                        else
                        {
                            handleError(
                                    item,
                                    null,
                                    StringUtils.join(new String[] {
                                            "The data item contains an invalid verify expression: ",
                                            expression,
                                            ". The expression must evalute to a boolean but returned a complex data item" }));
                        }
                    }
                    else
                    {
                        handleError(item, null, StringUtils.join(new Serializable[] {
                                "The data item contains an invalid verify expression: ",
                                expression,
                                ". The expression must evalute to a boolean but returned ",
                                verify.size(), " number of data items" }));
                    }
                }
                catch (ScriptException e)
                {
                    // Script errors abort the walk instead of being recorded as a failure; the
                    // message carries the item's name, value, line and expression.
                    throw new RuntimeException(StringUtils.join(new Serializable[] {
                            "Unable to execute verify expression for dataitem"
                                    + " element name:",
                            item.getName().get(),
                            " value:",
                            item.getValue().isPresent() ? item.getValue().get() : "NOT DEFINED",
                            " in line:",
                            item.getLineNumber(),
                            ". Expression: ",
                            item.getVerifyExpression().get() }), e);
                }
            }
            else if (item.getExpected().isPresent())
            {
                if (item.getValue().isPresent())
                {
                    if (item.getMData().isPresent())
                    {
                        MData mData = item.getMData().get();
                        // Numeric comparison applies only when the metadata type is numeric and
                        // both strings validate as numbers; e.g. value '1.0' and expected '1' both
                        // parse to 1.0 and pass, where a string comparison would fail.
                        if (mData.getType() instanceof MNumericDataType
                                && DoubleValidator.getInstance().isValid(item.getValue().get())
                                && DoubleValidator.getInstance().isValid(item.getExpected().get()))
                        {
                            double val = Double.parseDouble(item.getValue().get());
                            double exp = Double.parseDouble(item.getExpected().get());
                            if (val != exp)
                            {
                                handleError(item, new StringDataItem(item.getExpected().get()), StringUtils.join(new Serializable[] {
                                        "DataItem: ", DataPathConstructor.constructPath(item).getPath(), ". Actual value is different from expected. Actual value: ",
                                        val, " Expected: ", exp }));
                            }
                            // Returning here skips the string comparison below whether or not the
                            // numbers matched.
                            return;
                        }
                    }
                    // Non-numeric items, and numeric ones whose strings don't validate, fall back
                    // to string comparison, ignoring case only when the options ask for it.
                    if (options != null && options.isCaseInsensitiveCompare())
                    {
                        if (!item.getValue().get().equalsIgnoreCase(item.getExpected().get()))
                        {
                            handleError(
                                    item,
                                    new StringDataItem(item.getExpected().get()),
                                    StringUtils.join(new String[] {
                                            "DataItem: ",
                                            DataPathConstructor.constructPath(item).getPath(),
                                            ". Actual value is different from expected. Actual value: ",
                                            item.getValue().get(), " Expected value: ", item.getExpected().get() }));
                        }
                    }
                    else if (!item.getValue().get().equals(item.getExpected().get()))
                    {
                        handleError(
                                item,
                                new StringDataItem(item.getExpected().get()),
                                StringUtils.join(new String[] {
                                        "DataItem: ",
                                        DataPathConstructor.constructPath(item).getPath(),
                                        ". Actual value is different from expected. Actual value: ",
                                        item.getValue().get(), " Expected value: ", item.getExpected().get() }));
                    }
                }
                else
                {
                    // An expected value on an item with no value of its own, such as a structured
                    // item, always counts as a failure.
                    handleError(
                            item,
                            new StringDataItem(item.getExpected().get()),
                            "Data items are not equal. The Dataitem should contain a single String value equals to:"
                                    + item.getExpected().get());
                }
            }
        }
    }

    /**
     * Applies the same numeric-then-string comparison as visit but returns the outcome instead of
     * recording it; an item without an expected value passes, and one without a value is rejected
     * with IllegalArgumentException.
     */
    public static boolean assertAgainstExpected(IDataItem item, boolean caseInsensitive)
    {
        if (!item.getValue().isPresent())
        {
            throw new IllegalArgumentException("Dataitem must have a value");
        }
        if (item.getExpected().isPresent())
        {
            if (item.getMData().isPresent())
            {
                MData mData = item.getMData().get();
                if (mData.getType() instanceof MNumericDataType
                        && DoubleValidator.getInstance().isValid(item.getValue().get())
                        && DoubleValidator.getInstance().isValid(item.getExpected().get()))
                {
                    double val = Double.parseDouble(item.getValue().get());
                    double exp = Double.parseDouble(item.getExpected().get());
                    if (val == exp)
                    {
                        return true;
                    }
                    return false;
                }
            }
            if (caseInsensitive)
            {
                return item.getValue().get().equalsIgnoreCase(item.getExpected().get());
            }
            return item.getValue().get().equals(item.getExpected().get());
        }
        return true;
    }

    /**
     * The expected argument is null for verify-expression failures and wraps the expected string
     * otherwise.
     */
    private void handleError(IDataItem actual, IDataItem expected, String message)
    {
        IVerificationResult result = new VerificationResult(component, actual, expected, message,
                IVerificationResult.VerifyType.FIELD);
        if (context != null)
        {
            context.getExecutionCache().addVerificationResult(component, result);
            context.getLogger().log("ExpectedData", result.toString(), ILogger.Severity.VERIFY);
        }
        errors.add(result);
        ok = false;
        // Marking the item lets a later visit re-report the failure through the getVerifiedFalse
        // branch without evaluating it again.
        actual.setVerifedFalse(result.getMessage());
    }

    /**
     * Returns the field itself rather than a copy, so callers also see failures added afterwards.
     */
    public List<IVerificationResult> getErrors()
    {
        return errors;
    }

    public boolean isOK()
    {
        return ok;
    }

}
