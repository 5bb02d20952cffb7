/*
 * Evaluates a JavaScript snippet with the JDK script engine and turns its result into data items.
 * A Builder gathers the script, an optional execution context, a log tag and named parameters, and
 * build validates them and prepends a println helper. execute redirects System.out into a buffer,
 * defines each variable with a generated 'var name = ...;' statement, evaluates the script, logs
 * anything printed and converts the result. Variables come first from context cache data, then
 * container parameters, then simple parameters. convertToJson serialises item trees into
 * JavaScript object literals, while convertJSToDataContainer maps returned script objects back
 * into named items.
 */
package com.elnetec.xatester.xaunit.util;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.MData;
import com.elnetec.xatester.xaunit.data.MNumericDataType;
import com.elnetec.xatester.xaunit.execution.DefaultLogger;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An utility class to execute an expression in JavaScript.
 * 
 */
public class Expression
{
    public static class Builder
    {
        /**
         * Prepended by build so scripts can call println; it writes through print, whose output
         * execute captures and logs.
         */
        private static final String FUNC_PRINTLN = "function println(text){print(text+'\\n')};";

        /**
         * Optional; when null, the built Expression logs to a DefaultLogger at INFO instead of the
         * context's logger.
         */
        private IExecutionContext context;

        private String tag;

        private boolean useContextVariables;

        private String expression;

        /**
         * Keyed by JavaScript variable name, so adding the same name twice keeps only the last
         * container.
         */
        final Map<String, IDataContainer> parametersMap = new HashMap<String, IDataContainer>();

        final Map<String, Object> simpleParametersMap = new HashMap<String, Object>();

        /**
         * Instantiates a new builder.
         */
        public Builder()
        {
            tag = "Expression";
        }

        /**
         * Sets a context. A context manages logging. If context is set then should be manged by context, otherwise the
         * logs should go to the default logger.
         * 
         * @param context
         *            the context to set
         * 
         * @return updated builder.
         */
        public Builder setContext(IExecutionContext context)
        {
            this.context = context;
            return this;
        }

        /**
         * Sets a tag which supposed to help to uniquely identify associated text for log severity.
         * 
         * @param tag
         *            the tag to set
         * 
         * @return updated builder.
         */
        public Builder setTag(String tag)
        {
            this.tag = tag;
            return this;
        }

        /**
         * Determines if all the context variables should be populated as JavaScript variables.
         * 
         * @param useContextVariables
         *            flag to use context variables. <code>true</code> Do use context variables. <code>false</code> Not
         *            to use.
         * @return updated builder.
         */
        public Builder setUseContextVariables(boolean useContextVariables)
        {
            this.useContextVariables = useContextVariables;
            return this;
        }

        /**
         * Sets an expression to be executed.
         * 
         * @param expression
         *            an expression to set.
         * @return updated builder.
         */
        public Builder setExpression(String expression)
        {
            this.expression = expression;
            return this;
        }

        /**
         * Adds a parameter to be included as a JavaScript variable.
         * 
         * @param name
         *            a name of the variable.
         * @param container
         *            a data container which contains differed values.
         * 
         * @return updated builder.
         */
        public Builder addParameter(String name, IDataContainer container)
        {
            // Only the reference is stored; the container is rendered in execute, so its state at
            // execution time is what the script sees.
            this.parametersMap.put(name, container);
            return this;
        }

        /**
         * Adds a parameter to be included as a JavaScript simple variable.
         * 
         * @param name
         *            a name of the variable.
         * @param value
         *            the value of the variable.
         * @param mData
         *            a mData object
         * 
         * @return updated builder.
         */
        public Builder addSimpleParameter(String name, String value, MData mData)
        {
            // Numeric metadata with a non-empty value stores a Double, e.g. '42' becomes 42.0 and
            // is later emitted unquoted; anything else, including an empty numeric value, stays a
            // quoted string. A non-numeric string with numeric metadata makes Double.parseDouble
            // throw NumberFormatException here.
            if (mData.getType() instanceof MNumericDataType && value.length() > 0)
            {
                simpleParametersMap.put(name, Double.parseDouble(value));
            }
            else
            {
                simpleParametersMap.put(name, value);
            }
            return this;
        }

        /**
         * Builds an expression from the builder.
         * 
         * @return an expression.
         */
        public Expression build()
        {
            // Context variables are read from the context's execution cache, so requesting them
            // without a context fails early with IllegalArgumentException.
            if (useContextVariables)
            {
                Preconditions.checkArgument(
                        context != null,
                        "context cannot be null for expression when the useContextVariables has been set to true");
            }
            Preconditions.checkArgument(expression != null, "expression cannot be null");

            // The helper is placed first, on its own line, so the user script's last statement
            // still decides what eval returns.
            this.expression = StringUtils.join(new String[] {FUNC_PRINTLN, IOUtils.LINE_SEPARATOR, expression});
            return new Expression(this);
        }
    }

    /**
     * Creates a new instance of a builder.
     * 
     * @return a builder.
     */
    public static Builder createBuilder()
    {
        return new Builder();
    }

    private final IExecutionContext context;

    private final ILogger logger;

    private final String tag;

    private final boolean useContextVariables;

    private final String expression;

    final Map<String, IDataContainer> parametersMap = new HashMap<String, IDataContainer>();

    final Map<String, Object> simpleParametersMap = new HashMap<String, Object>();

    /**
     * Instantiates a new expression from a builder.
     * 
     * @param builder
     *            a builder.
     */
    private Expression(Builder builder)
    {
        this.context = builder.context;
        this.logger = context != null ? context.getLogger() : new DefaultLogger(ILogger.Severity.INFO);
        this.tag = builder.tag;
        this.useContextVariables = builder.useContextVariables;
        this.expression = builder.expression;
        // Copying the maps means later add calls on the builder don't change an already built
        // Expression, though the containers themselves are shared.
        this.parametersMap.putAll(builder.parametersMap);
        this.simpleParametersMap.putAll(builder.simpleParametersMap);
    }

    /**
     * Executes the expression.
     * 
     * @return a list of data items as a result of execution.
     * @throws ScriptException
     *             in case of any issue during the execution.
     */
    public List<IDataItem> execute() throws ScriptException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        // IMPORTANT: Save the old System.out!
        PrintStream old = System.out;
        // Tell Java to use your special stream
        System.setOut(ps);
        try
        {
            // A new manager and engine on each call means no variables survive from one execution
            // to the next.
            ScriptEngineManager manager = new ScriptEngineManager();
            // Create engine instance
            ScriptEngine engine = manager.getEngineByName("JavaScript");

            // Definition order matters: a later 'var' with the same name overwrites an earlier
            // one, so a parameter named value wins over a cached variable called value.
            if (useContextVariables)
            {
                updateEngineWithVariables(engine, context);
            }
            for (Entry<String, IDataContainer> entry : parametersMap.entrySet())
            {
                updateEngineWithVariable(engine, entry.getKey(), entry.getValue(), logger, tag);
            }
            for (Entry<String, Object> entry : simpleParametersMap.entrySet())
            {
                updateEngineWithSimpleVariable(engine, entry.getKey(), entry.getValue(), logger, tag);
            }

            logger.log(tag, ILogger.Severity.LOG, "Evaluating expression:", expression);

            // eval returns the value of the script's last statement; e.g. 'value > 3' with value
            // 5.0 yields a Boolean, which reaches the final toString branch and becomes a single
            // item 'true'.
            Object res = engine.eval(expression);
            // Flushing before reading the buffer ensures everything printed so far is in the byte
            // array.
            System.out.flush();
            byte[] bytes = baos.toByteArray();
            if (bytes.length > 0)
            {
                logger.log(tag, ILogger.Severity.INFO, "Comments from JavaScript execution:", IOUtils.LINE_SEPARATOR,
                        new String(bytes));
            }
            if (res instanceof String)
            {
                logger.log(tag, "Expression evaluated to:" + res, ILogger.Severity.LOG);
                return Lists.newArrayList(DataFactory.create(res.toString()));
            }
            // Script objects and arrays that arrive as Map implementations are expanded into named
            // items.
            if (res instanceof Map<?, ?>)
            {
                List<IDataItem> dataItems = convertJSToDataContainer(res);
                logger.log(tag, "Expression evaluated to data structure:", dataItems, ILogger.Severity.LOG);
                return dataItems;
            }
            // Other results use their toString; a null result becomes an item holding an empty
            // string.
            return Lists.newArrayList(DataFactory.create(res != null ? res.toString() : ""));
        }
        finally
        {
            // Put things back
            System.setOut(old);
        }
    }

    private void updateEngineWithVariables(ScriptEngine engine, IExecutionContext context) throws ScriptException
    {
        // Each name whose cache entry is present becomes a JavaScript variable of the same name;
        // names with an absent entry are skipped.
        for (String name : context.getExecutionCache().getDataNames()) // update script with available variables
        {
            if (context.getExecutionCache().getDataCache(name).isPresent())
            {
                updateEngineWithVariable(engine, name, context.getExecutionCache().getDataCache(name).get(), logger, tag);
            }
        }
    }

    private void updateEngineWithSimpleVariable(ScriptEngine engine, String name, Object value, ILogger logger,
            String tag) throws ScriptException
    {
        StringBuilder json = new StringBuilder();
        // The name is inserted verbatim, so it must already be a valid JavaScript identifier.
        json.append("var ").append(name).append(" = ");
        if (value instanceof String)
        {
            // Strings are wrapped in single quotes, which is why escapeValue escapes quotes and
            // line breaks so the literal stays on one line.
            json.append("'").append(escapeValue((String) value)).append("'");
        }
        else if (value instanceof Double)
        {
            // Double's toString is valid JavaScript, e.g. 42.0 gives 'var value = 42.0;'.
            json.append(value);
        }
        else
        {
            throw new IllegalArgumentException("value must be String or Double");
        }
        json.append(";");
        logger.log(tag, ILogger.Severity.VERBOSE, "Generated JS variable :", json.toString());
        engine.eval(json.toString());
    }

    private void updateEngineWithVariable(ScriptEngine engine, String name, IDataContainer container, ILogger logger,
            String tag) throws ScriptException
    {
        StringBuilder json = new StringBuilder();
        json.append("var ").append(name).append(" = ");

        // A container that resolves to one value becomes a scalar; otherwise its children are
        // serialised as an object literal by convertToJson.
        if (container.getValue().isPresent())
        {
            String value = container.getValue().get();
            // When the first data child carries metadata of any type, the value is inserted raw
            // and must already be valid JavaScript such as a number; unlike convertToJson, this
            // branch does not check for a numeric type.
            if (container.getDataChildren().get(0).getMData().isPresent())
            {
                json.append(value);
            }
            else
            {
                json.append("'").append(escapeValue(value)).append("'");
            }
        }
        else
        {
            convertToJson(json, container.getChildren());
        }
        json.append(";");
        logger.log(tag, ILogger.Severity.VERBOSE, "Generated JS variable :", json.toString());
        engine.eval(json.toString());
    }

    private List<IDataItem> convertJSToDataContainer(Object data) throws ScriptException
    {
        List<IDataItem> items = new ArrayList<IDataItem>();

        if (data instanceof Map<?, ?>)
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) data;

            // Each entry becomes items named by its key; no array detection happens at this level,
            // so a top-level array arriving as a Map yields items named '0', '1' and so on.
            for (Entry<String, Object> entry : map.entrySet())
            {
                Object entryValue = entry.getValue();
                // A Java List value becomes repeated items sharing the key, one per element.
                if (entryValue instanceof List)
                {
                    @SuppressWarnings("rawtypes")
                    List list = (List) entryValue;
                    for (Object element : list)
                    {
                        items.add(DataFactory.create(entry.getKey(), convertJSToDataContainer(element)));
                    }
                    continue;
                }
                // Matching on the simple class name lets this code compile without the engine's
                // mirror class on the classpath.
                if (entryValue.getClass().getSimpleName().equals("ScriptObjectMirror")) // for java 8 when object is an
                                                                                       // array
                {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> valueMap = (Map<String, Object>) entryValue;
                    boolean skipLayer = true;
                    // The mirror counts as an array only if its keys are exactly '0' to size-1;
                    // e.g. [4,7] gives two items both named by the outer key, while {x:1} stays
                    // one nested item. An empty mirror passes the check and adds no items.
                    for (int i = 0; i < valueMap.size(); i++)
                    {
                        if (!valueMap.keySet().contains(Integer.toString(i)))
                        {
                            skipLayer = false;
                            break;
                        }
                    }
                    if (skipLayer)
                    {

                        for (Entry<String, Object> valueEntry : valueMap.entrySet())
                        {
                            items.add(DataFactory.create(entry.getKey(), convertJSToDataContainer(valueEntry.getValue())));
                        }
                    }
                    else
                    {
                        items.add(DataFactory.create(entry.getKey(), convertJSToDataContainer(entryValue)));
                    }
                    continue;
                }
                // Nested maps and scalars become one item named by the key, with children from the
                // recursive call.
                items.add(DataFactory.create(entry.getKey(), convertJSToDataContainer(entryValue)));
            }
            return items;
        }
        else if (data instanceof String)
        {
            // Scalars are reached only through the recursive calls above, since execute passes
            // only Maps here; each becomes one unnamed value item.
            items.add(DataFactory.create(data.toString()));
        }
        else if (data instanceof Number || data instanceof Boolean)
        {
            items.add(DataFactory.create(data.toString()));
        }
        else
        {
            // Any other type is rejected.
            throw new ScriptException("Unable to convert from JSON to IDataItem for type:" + data.getClass().getName());
        }
        return items;
    }

    private static String escapeValue(String value)
    {
        String aValue = null;
        // backslashes first, so the escapes added below stay intact
        String escaped = StringUtils.replace(value, "\\", "\\\\");
        // With CRLF line ends only those pairs are replaced; otherwise each LF becomes a backslash
        // followed by n.
        if (escaped.contains("\r\n"))
        {
            aValue = StringUtils.replace(escaped, "\r\n", "\\n");
        }
        else
        {
            aValue = StringUtils.replace(escaped, "\n", "\\n");
        }
        // Quotes are escaped last because every generated string literal uses single quotes, e.g.
        // O'Neil becomes O\'Neil.
        return StringUtils.replace(aValue, "'", "\\'");
    }

    private static Optional<String> getOptionalValue(List<IDataItem> children)
    {
        if (children.size() == 1 && children.get(0).getValue().isPresent())
        {
            return children.get(0).getValue();
        }
        return DataContainer.create(children).getValue();
    }

    /**
     * Writes into json a quoted string when the siblings resolve to a single value, otherwise an
     * object whose keys are the child names in single quotes.
     */
    public static void convertToJson(StringBuilder json, List<IDataItem> children)
    {
        Optional<String> value = DataContainer.create(children).getValue();
        if (value.isPresent())
        {
            json.append("'").append(escapeValue(value.get())).append("'");
            return;
        }
        json.append("{");
        for (int i = 0; i < children.size(); i++)
        {
            IDataItem child = children.get(i);
            // Unnamed children are not emitted.
            if (child.getName().isPresent())
            {
                String name = StringUtils.join(new String[] {"'", child.getName().get(), "'" });
                json.append(name).append(" : ");
                // A lone child with a value becomes 'name' : value and closes the object at once;
                // numeric metadata leaves the value unquoted.
                if (children.size() == 1 && child.getValue().isPresent())
                {
                    if (child.getMData().isPresent() && child.getMData().get().getType() instanceof MNumericDataType)
                    {
                        json.append(child.getValue().get());
                    }
                    else
                    {
                        json.append("'").append(escapeValue(child.getValue().get())).append("'");
                    }
                    break;
                }
                else
                {
                    List<IDataItem> arrayItems = new ArrayList<IDataItem>();
                    // Collects the run of directly following siblings with the same name; only
                    // adjacent repeats merge, so a name that reappears later yields a second key.
                    for (int j = i + 1; j < children.size()
                            && children.get(j).getName().isPresent()
                            && children.get(j).getName().get().equals(child.getName().get()); j++)
                    {
                        arrayItems.add(children.get(j));
                    }
                    if (arrayItems.size() > 0)
                    {
                        // Skipping the gathered siblings stops the outer loop from emitting them
                        // again; e.g. for children a, a, b, i=0 collects one extra a, i becomes 1,
                        // the array holds both, then i=2 handles b, giving {'a' : [..,..],'b' :
                        // ..}.
                        i = i + arrayItems.size();
                        arrayItems.add(0, child);
                        json.append("[");
                        for (int j = 0; j < arrayItems.size(); j++)
                        {
                            // Each array element is its item's own children, serialised
                            // recursively.
                            convertToJson(json, arrayItems.get(j).getDataChildren());
                            if (j < arrayItems.size() - 1)
                            {
                                json.append(",");
                            }
                        }
                        json.append("]");
                    }
                    else
                    {
                        convertToJson(json, child.getDataChildren());
                    }
                    // A comma follows each emitted entry except one that ends the children list.
                    if (i < children.size() - 1)
                    {
                        json.append(",");
                    }
                }
            }
        }
        json.append("}");
    }
}
