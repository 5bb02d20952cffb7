/*
 * Implements a conditional composite that decides at run time whether its child components run.
 * interprete substitutes context variables into the stored expression, runs it as a script through
 * Expression, and reads the single resulting item as a boolean. When the value is true the
 * children are interpreted. Either way a new IfComponent holding the substituted expression is
 * returned, with the interpreted child results only on the true branch. Substitution errors,
 * script errors and results that are not exactly one item with a value all end in
 * ExecutionStoppedException. The nested Builder can also deep-copy an existing instance.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.XaUnitInterpreter;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.elnetec.xatester.xaunit.util.Expression;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * IF component
 * 
 * Evaluates its expression (after variable substitution) and executes the child components
 * only when the expression returns true.
 */
public class IfComponent extends AbstractXaComposite {

  /**
   * Not final because setName may replace it after construction. When built through Builder
   * without setName it holds COMPONENT_ID.
   */
  private String name;
  public static final String COMPONENT_ID = "If";
  private final String expression;

  public static class Builder implements IXaComponentBuilder<IfComponent> {
    private String name = COMPONENT_ID;
    private String description;
    private String expression;
    private final List<IXaExecutable> components = new ArrayList<>();

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder addComponents(List<IXaExecutable> components) {
      this.components.addAll(components);
      return this;
    }

    public Builder setExpression(String expression) {
      this.expression = expression;
      return this;
    }

    public Builder addComponent(IXaExecutable component) {
      this.components.add(component);
      return this;
    }

    @Override
    public Builder fromExisting(IfComponent component) {
      // Name, description and expression are copied directly, but each child is rebuilt through
      // the factory the registry holds for its type, so the copy owns new child instances. If no
      // factory is registered, Optional.get throws IllegalStateException.
      this.name = component.name;
      this.description = component.description;
      this.expression = component.expression;
      for (IXaExecutable child : component.getChildComponents()) {
        @SuppressWarnings("unchecked")
        IXaComponentFactory<IXaExecutable> factory = XaComponentRegistry
            .getInstance().getFactory(child).get();
        addComponent(factory.createBuilder().fromExisting(child).build());
      }
      return this;
    }

    @Override
    public IfComponent build() {
      // Only the name is validated, so description and expression pass through as given.
      Preconditions.checkArgument(this.name != null, " name cannot be null");
      return new IfComponent(this);
    }

  }

  public static Builder createBuilder() {
    return new Builder();
  }

  public IfComponent(Builder builder) {
    // An If component has no id, so it passes an absent id to the superclass.
    super(Optional.<String> absent());
    this.name = builder.name;
    this.description = builder.description;
    this.expression = builder.expression;
    this.getChildComponents().addAll(builder.components);
    // Each adopted child gets this component as its parent, including children added by
    // fromExisting or addComponents.
    for (IXaExecutable component : this.getChildComponents()) {
      component.setParent(this);
    }
  }

  public String getExpression() {
    return expression;
  }

  public void setName(String name) {
    Preconditions.checkArgument(name != null, " name cannot be null");
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException {
    ILogger logger = context.getLogger();
    logger.log(COMPONENT_ID, "Interpreting If name:" + getName(), Severity.INFO);
    
    String newExpression;
    // Substitution runs only when the expression contains a variable. Otherwise the stored text is
    // evaluated verbatim.
    if (VariableSubstitution.containsVariable(getExpression())) {
      try {
        newExpression = VariableSubstitution.substituteVariables(getExpression(), context);
      } catch (InvalidContextDataException | InvalidDataPathException e) {
        // The substitution failure is kept as the cause so the original path or context error
        // stays visible.
        throw new ExecutionStoppedException("If expression contains variable that cannot be substituted", e);
      }
      logger.log(
          COMPONENT_ID,
          Severity.LOG,
          "If expression contained variable, now it has been substituted and the If expression is: \n",
          newExpression);
    } else {
      newExpression = getExpression();
      logger.log(COMPONENT_ID, Severity.LOG, "If expression: \n", newExpression);
    }
    
    IDataContainer expectedResolved = executeExpression(context, newExpression);
    // A usable result holds exactly one item, and that item has a present value. Any other shape
    // falls through to the exception below.
    if (expectedResolved.getDataChildren().size() == 1) {
      if (expectedResolved.getDataChildren().get(0).getValue().isPresent()) {
        // Boolean.parseBoolean yields true only for "true" in any letter case. So "TRUE" runs the
        // children, while "1" or "yes" takes the false branch silently instead of raising an
        // error.
        boolean ok = Boolean.parseBoolean(expectedResolved.getDataChildren().get(0).getValue().get());
        logger.log(COMPONENT_ID, "Expression returned:", expectedResolved, Severity.LOG);
        if (ok == false) {
          logger.log(COMPONENT_ID, "If expression was evaluated to false. Child component(s) not executed", Severity.INFO);
          // The returned copy has no children, so the result tree records that nothing ran. It
          // still carries the substituted expression for reporting.
          return IfComponent.createBuilder().setName(this.getName()).setDescription(this.getDescription()).setExpression(newExpression).build();
        } else {
          // Children are interpreted in order. Success is judged from the execution cache's stored
          // exception, not from the returned list. The result is built from whatever executables
          // came back even when a child failed.
          List<IXaExecutable> resultingExecutables = XaUnitInterpreter.interpretChildComponents(context, this.getChildComponents(), pmonitor);
          if (!context.getExecutionCache().getException().isPresent()) {
            logger.log(COMPONENT_ID, "IF completed", Severity.INFO);            
          } else {
            logger.log(COMPONENT_ID, "IF completed unexpectedly. A child component failed.", Severity.ERROR);
          }
          return IfComponent.createBuilder().setName(this.getName()).setDescription(this.getDescription()).setExpression(newExpression).addComponents(resultingExecutables)
              .build();
        }
      }
    }

    // Reached for an empty result, a result with two or more items, or a single item without a
    // value.
    throw new ExecutionStoppedException("If expression must return true or false. It returned:"
        + expectedResolved.toString());

  }

  @Override
  public Optional<IDataContainer> getReferencableData() {
    return Optional.absent();
  }

  @Override
  public String getLangTypeId() {
    return COMPONENT_ID;
  }

  private IDataContainer executeExpression(IExecutionContext context, String expression) throws ExecutionStoppedException {
    return DataContainer.create(execute(context, expression));
  }

  private List<IDataItem> execute(IExecutionContext context, String expression) throws ExecutionStoppedException {
    try {
      // Tagging the expression with COMPONENT_ID attributes its execution to this component. A
      // ScriptException is rethrown as ExecutionStoppedException carrying the script message.
      Expression expressionExecutable = Expression.createBuilder().setContext(context)
          .setExpression(expression).setTag(COMPONENT_ID).setUseContextVariables(true).build();
      return expressionExecutable.execute();
    } catch (ScriptException e) {
      throw new ExecutionStoppedException("Unable to execute expression. " + e.getMessage(), e);
    }
  }

}
