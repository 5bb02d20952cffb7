/*
 * Runs its child components once for each data item found at a path inside previously cached data.
 * interprete fetches the container stored under referencedId, navigates dataPath within it, and
 * for each item writes the item under this component's id and its zero-based position under the id
 * plus "Index" into the execution cache before interpreting the children. Results of all
 * iterations are gathered into one list and returned inside a new IterateDataComponent with the
 * same id, reference and path. The loop stops early once the execution cache signals a stop. The
 * Builder can deep-copy an instance by rebuilding every child through its registered factory.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.AbstractCompositeBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataPath;
import com.elnetec.xatester.xaunit.data.DataPathNavigator;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.execution.XaUnitInterpreter;
import com.elnetec.xatester.xaunit.parsers.IXaComponentFactory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * <p>
 * A composite component which iterates through all the data items and
 * executes the child components for each iteration sharing that data
 * item. The data items are found by the data path of iterate data component.
 * </p>
 *
 */
public class IterateDataComponent extends AbstractXaComposite {

  public static final String COMPONENT_ID = "IterateData";
  /**
   * Cache key of the container to iterate over. It defaults to an empty string in Builder.
   */
  private String referencedId;
  /**
   * Path navigated inside the referenced container to obtain the items. It defaults to
   * DataPath.empty().
   */
  private DataPath dataPath;

  public static class Builder extends AbstractCompositeBuilder<IterateDataComponent, Builder> {
    private String referencedId = "";
    private DataPath dataPath = DataPath.empty();
    private final List<IXaExecutable> components = new ArrayList<>();
    /**
     * Unless overridden, every instance uses "iterate". Nested iterations built without distinct
     * ids would therefore write to the same "iterate" and "iterateIndex" cache keys.
     */
    private Optional<String> id = Optional.of("iterate");

    public Builder() {
      super();
    }
    public Builder setId(Optional<String> id) {
      this.id = id;
      return this;
    }

    public Builder setReferencedId(String id) {
      this.referencedId = id;
      return this;
    }

    public Builder setDataPath(DataPath path) {
      this.dataPath = path;
      return this;
    }

    public Builder addExecutable(IXaExecutable component) {
      this.components.add(component);
      return this;
    }

    /**
     * @param components - child components of the Iterate Data component. The
     *        children are executed after necessary data references for each
     *        iteration is available.
     * @return this builder
     */
    public Builder addComponents(List<IXaExecutable> components) {
      this.components.addAll(components);
      return this;
    }

    @Override
    public Builder fromExisting(IterateDataComponent component) {
      // Scalar settings are copied as they are. Children are rebuilt below through their
      // registered factories, and Optional.get fails with IllegalStateException if no factory is
      // registered.
      this.setId(component.getId()).setDescription(component.getDescription())
          .setReferencedId(component.getReferencedId()).setDataPath(component.getDataPath());

      for (IXaExecutable child : component.getChildComponents()) {
        @SuppressWarnings("unchecked")
        IXaComponentFactory<IXaExecutable> factory = XaComponentRegistry
            .getInstance().getFactory(child).get();
        this.addExecutable(factory.createBuilder().fromExisting(child).build());
      }
      return this;
    }

    @Override
    public IterateDataComponent build() {
      // Rejects both an absent id and an empty one with IllegalArgumentException, because the id
      // becomes the cache key for each iteration's item.
      Preconditions.checkArgument(id.isPresent() && id.get().length() > 0,
          "The id of the IterateData componentm must be set");
      return new IterateDataComponent(this);
    }

  }

  public static Builder createBuilder() {
    return new Builder();
  }

  /**
   * Private, so instances come only from Builder.build, which has already checked the id.
   */
  private IterateDataComponent(Builder builder) {
    super(builder.id);
    this.components.addAll(builder.components);
    this.referencedId = builder.referencedId;
    this.dataPath = builder.dataPath;
    this.description = builder.getDescription();
    for (IXaExecutable component : this.components) {
      component.setParent(this);
    }

  }

  @Override
  public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor)
      throws ExecutionStoppedException {
    ILogger logger = context.getLogger();

    Optional<IDataContainer> container = context.getExecutionCache().getDataCache(referencedId);
    // A missing reference stops execution before any item is navigated or any child runs.
    if (container.isPresent() == false) {
      throw new ExecutionStoppedException("IterateData cannot execute. The referenced data with id:" + referencedId
          + " does not exist.");
    }
    List<IXaExecutable> resultingExecutables = new ArrayList<>();
    List<IDataItem> dataItems = findDataItems(container.get());
    logger.log(COMPONENT_ID, Severity.INFO, "Interpreting IterateData id: ", getId().get(),
        ". Number of data iterations: ", Integer.valueOf(dataItems.size()), ". Variable ", getId().get(),
        "Index contains iteration number");
    // The total work equals the item count, and each iteration consumes one unit through
    // newChild(1). For example, with 4 items every pass advances progress by a quarter.
    SubMonitor monitor = SubMonitor.convert(pmonitor, dataItems.size());
    int i = 0;
    for (IDataItem item : dataItems) {
      logger.log(COMPONENT_ID, Severity.INFO, "Iteration number ", Integer.valueOf(i), " started.");
      logger.log(COMPONENT_ID, "Iteration Data:", item, Severity.LOG);
      // Overwritten on every pass, so children see only the current item under this id.
      context.getExecutionCache().putDataItem(getId().get(), DataContainer.create(item));
      // Stored as a string. On the third pass the value is "2".
      context.getExecutionCache().putDataItem(getId().get() + "Index",
          DataContainer.create(DataFactory.create(Integer.toString(i))));
      List<IXaExecutable> resultingIterate = XaUnitInterpreter.interpretChildComponents(context,
          getChildComponents(), monitor.newChild(1));
      // Results are appended in iteration order, so the returned component lists the first
      // iteration's results before the second's.
      for(IXaExecutable iXaExecutable : resultingIterate){
        resultingExecutables.add(iXaExecutable);
      }
      // The stop flag is checked only after all children of an iteration have run. Breaking skips
      // the remaining items, but the results gathered so far are still returned.
      if (context.getExecutionCache().isStopExecutionNow()) {
        if (context.getExecutionCache().getException().isPresent()) {
          logger.log(COMPONENT_ID, "Iteration unexpectedly stopped. Child component failed.", Severity.ERROR);
        } else {
          logger.log(COMPONENT_ID,
              "Iteration unexpectedly stopped. Child component has signalled to stop the execution", Severity.ERROR);
        }
        break;
      }
      i++;
    }
    logger.log(COMPONENT_ID, "IterateData completed", Severity.INFO);
    return createBuilder().setId(getId()).setReferencedId(getReferencedId()).setDataPath(getDataPath())
        .addComponents(resultingExecutables).build();
  }

  private List<IDataItem> findDataItems(IDataContainer container) throws ExecutionStoppedException {
    List<IDataItem> dataContainers;
    try {
      // Navigation errors are rethrown as ExecutionStoppedException with the path exception as the
      // cause.
      dataContainers = DataPathNavigator.navigate(container, dataPath);
    } catch (InvalidDataPathException e) {
      throw new ExecutionStoppedException("IterateData cannot execute. The data path is invalid.", e);
    }
    return dataContainers;
  }

  @Override
  public Optional<IDataContainer> getReferencableData() {
    return Optional.absent();
  }

  @Override
  public String getLangTypeId() {
    return COMPONENT_ID;
  }

  public DataPath getDataPath() {
    return dataPath;
  }

  public String getReferencedId() {
    return referencedId;
  }

  @Override
  public List<? extends IASTNode> getChildren() {
    // Returns the live components list filled by the constructor.
    return components;
  }

  public void setReferencedId(String id) {
    Preconditions.checkNotNull(this.dataPath, "ReferencedId parameter cannot be null");
    this.referencedId = id;
  }

  public void setDataPath(DataPath path) {
    // A null path is rejected with NullPointerException.
    Preconditions.checkNotNull(path, "Datapath parameter cannot be null");
    this.dataPath = path;
  }
}
