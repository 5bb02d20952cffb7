package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.util.Expression;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

/**
 * Replaceable component that evaluates a script expression with named parameters that are resolved
 * at interpretation time.
 */
public class ExpressionComponent extends AbstractXaReplaceable {

    /**
     * Component identifier
     */
    public static final String COMPONENT_ID = "Expression"; //$NON-NLS-1$

    /**
     * Builder to create instances of {@link ExpressionComponent}
     * 
     */
    public static class Builder implements IXaComponentBuilder<ExpressionComponent> {

        /**
         * expression description
         */
        private String description;

        /**
         * The built expression
         */
        private String expression;

        /**
         * The parameter container
         */
        private final Map<String, List<IDataItem>> map = new HashMap<>();

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * set the expression
         * 
         * @param expression the expression to be solved
         * @return this instance to chain calls
         */
        public Builder setExpression(String expression) {
            this.expression = expression;
            return this;
        }

        /**
         * Adds a parameter
         * 
         * @param key the parameter name
         * @param value the parameter value
         * @return this instance to chain calls
         */
        public Builder addParameter(String key, String value) {
            return addParameter(key, DataFactory.create(value));
        }

        /**
         * Adds a parameter
         * 
         * @param key the parameter name
         * @param value the parameter value
         * @return this instance to chain calls
         */
        public Builder addParameter(String key, IDataItem value) {
            // Repeated keys accumulate: adding "a" twice gives one list holding both values rather
            // than replacing the first.
            if (map.containsKey(key)) {
                map.get(key).add(value);
            } else {
                addParameter(key, Lists.newArrayList(value));
            }
            return this;
        }

        /**
         * Adds a parameter
         * 
         * @param key the parameter name
         * @param value the parameter value
         * @return this instance to chain calls
         */
        public Builder addParameter(String key, List<IDataItem> value) {
            // The incoming list is copied on first insert, so later changes to the caller's list
            // do not reach the builder.
            if (map.containsKey(key)) {
                map.get(key).addAll(value);
            } else {
                map.put(key, Lists.newArrayList(value));
            }
            return this;
        }

        @Override
        public Builder fromExisting(ExpressionComponent component) {
            this.expression = component.expression;
            this.description = component.description;
            for (Map.Entry<String, IDataContainer> entry : component.map.entrySet()) {
                // This stores the container's child list itself, not a copy; later addParameter
                // calls on this key append to that list.
                this.map.put(entry.getKey(), entry.getValue().getChildren());
            }
            return this;
        }

        @Override
        public ExpressionComponent build() {
            // Only the expression is mandatory; description and parameters may stay unset.
            Preconditions.checkArgument(this.expression != null, "expression must be set");
            return new ExpressionComponent(this);
        }

    }

    /**
     * 
     * @return a new {@link Builder}
     */
    public static Builder createBuilder() {
        return new Builder();
    }

    /**
     * The parameter container
     */
    private final Map<String, IDataContainer> map = new HashMap<>();

    /**
     * The built expression
     */
    private String expression;

    /**
     * Expression description
     */
    private final String description;

    /**
     * Constructor
     * 
     * @param builder the builder
     */
    private ExpressionComponent(Builder builder) {
        for (Map.Entry<String, List<IDataItem>> entry : builder.map.entrySet()) {
            // Each parameter list is wrapped in a container owned by this component.
            map.put(entry.getKey(), DataContainer.create(entry.getValue(), this));
        }
        this.expression = builder.expression;
        this.description = builder.description;
    }

    /**
     * Resolves the parameters and executes the expression.
     * 
     * @return a container holding the result of the solved expression
     * @throws ExecutionStoppedException if the expression cannot be executed
     */
    @Override
    public IDataContainer interpreteReplaceable(IExecutionContext context) throws ExecutionStoppedException {
        ILogger logger = context.getLogger();
        logger.log(getLangTypeId(), "Interpreting Expression:" + getExpression(), Severity.INFO);

        Expression.Builder builder = Expression.createBuilder().setContext(context)
                .setExpression(this.expression).setUseContextVariables(true)
                .setTag(getLangTypeId());
        for (Map.Entry<String, IDataContainer> entry : getParameters().entrySet()) {
            logger.log(getLangTypeId(), "Parameter " + entry.getKey() + " data:", entry.getValue().getChildren(), Severity.VERBOSE);
            // Parameters are resolved on every interpretation, so replaceable values are evaluated
            // afresh each run.
            IDataContainer container = DataItemResolver.resolveReplaceable(entry.getValue(), context);
            logger.log(getLangTypeId(), "Parameter " + entry.getKey() + " resolved data:", container.getChildren(), Severity.LOG);
            builder.addParameter(entry.getKey(), container);
        }

        try {
            return DataContainer.create(builder.build().execute());
        } catch (ScriptException e) {
            throw new ExecutionStoppedException(
                    "Unable to execute expression. " + e.getMessage(), e);
        }

    }

    /**
     * 
     * @return the registered parameter map
     */
    public Map<String, IDataContainer> getParameters() {
        return map;
    }

    /**
     * 
     * @param expression the expression to be solved
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * 
     * @return the currently expression configured
     */
    public String getExpression() {
        return this.expression;
    }

    @Override
    public String getLangTypeId() {
        return COMPONENT_ID;
    }

    /**
     * 
     * @return the expression description
     */
    public String getDescription() {
        return description;
    }

}
