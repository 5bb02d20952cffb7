/*
 * Models one SQL query step for an interpreted test run: a statement with typed positional inputs,
 * named outputs and result rows. interprete resolves and checks each input against the execution
 * context and substitutes variables in the statement. It then opens a connection, binds the inputs
 * by position, runs the query and turns each result row into data items. All of this is collected
 * in a fresh Builder, which produces a new component holding the resolved inputs and the selected
 * rows. Callers use the same Builder to define the component, and the rows are exposed as "Row"
 * items through getReferencableData.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IDataItem;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.AbstractXaExecutableBuilder;
import com.elnetec.xatester.xaunit.data.DataContainer;
import com.elnetec.xatester.xaunit.data.DataFactory;
import com.elnetec.xatester.xaunit.data.DataItem;
import com.elnetec.xatester.xaunit.data.DataItemResolver;
import com.elnetec.xatester.xaunit.data.MDataContainer;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.IntegerValidator;
import org.eclipse.core.runtime.IProgressMonitor;

public class SQLSelectComponent extends AbstractXaExecutable {
  public final static String COMPONENT_ID= "SQLSelect"; 
    
  /**
   * Shared default format for timestamp columns that have no output format. SimpleDateFormat
   * treats S as milliseconds, so 123 ms prints as 000123.
   */
  private final static SimpleDateFormat sdfDefault = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSSSSS");
  
  private final IDataContainer dataContainer;
  private final List<Input> inputs= new ArrayList<>();
  private final List<Output> outputs= new ArrayList<>();
  /**
   * Raw column lists are kept beside the wrapped "Row" items so that fromExisting can copy them
   * into a new builder.
   */
  private final List<List<IDataItem>> rows= new ArrayList<>();
  private String statement;
  private int maxRows;
  protected Optional<String> databaseName;
  
  public enum Type{
    STRING,
    INTEGER,
    BOOLEAN,
    TIMESTAMP
  }

  public static Builder createBuilder() {
    return new Builder();
  }
  
  /**
   * Each builder row becomes one "Row" item whose children are its column values. These items,
   * with this component as parent, form the container returned by getReferencableData.
   */
  private SQLSelectComponent(Builder builder) {
    super(builder.getId());
    this.description= builder.getDescription();
    this.inputs.addAll(builder.inputs);
    this.outputs.addAll(builder.outputs);
    this.statement= builder.statement;
    this.databaseName= builder.databaseName;
    this.maxRows= builder.maxRows;

    // Create the DataItems that represents the query's return (rows and columns)
    List<IDataItem> rowItems= new ArrayList<>();
    
    this.rows.addAll(builder.rows);
    for (List<IDataItem> row : builder.rows) {
      rowItems.add(DataFactory.create("Row", row));
    }

    // Make sure that the inputs/outputs and dataItems knows their parent
    for (Input input: inputs) {
      input.setParent(this);
    }
    for (Output output: outputs) {
      output.setParent(this);
    }

    this.dataContainer= DataContainer.create(rowItems, this);
  }
  
  /**
   * Precedence is the component's own database name, then the context's database, then the
   * environment default. Only the last one can yield null or empty, which interprete then rejects.
   */
  private String getDatabaseName(IExecutionContext context, ILogger logger) {
    
    if (this.databaseName.isPresent()) {
      logger.log(COMPONENT_ID, ILogger.Severity.INFO,"Using database from SQLSelect:",this.databaseName.get());
      return this.databaseName.get();
    }
    if (context.getDatabase().isPresent()) {
      logger.log(COMPONENT_ID, ILogger.Severity.INFO,"Using database from ExecutionContext:",context.getDatabase().get());
      return context.getDatabase().get();
    }
    
    // In case the database is not set we will use the default database from the environment. 
    logger.log(COMPONENT_ID, ILogger.Severity.INFO,"Using database from Environment:",context.getEnvironment().getDefaultDatabase());
   
    return context.getEnvironment().getDefaultDatabase();
  }
  
  @Override
  public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException {
    ILogger logger= context.getLogger();    
    logger.log(COMPONENT_ID, ILogger.Severity.INFO,"Interpreting SQLSelect id:", this.getId().get(), " statement: ", this.statement);
    String database= getDatabaseName(context, logger);
    
    // Null and empty names are treated alike, so a blank environment default also stops execution.
    if (Strings.isNullOrEmpty(database)) {
      throw new ExecutionStoppedException("Cannot execute SQL select statement. No database name has been defined. A database name must be defined at the Environment/Connection or at the Execution Context");
    }
    
    // Keeps the input order, since the inputs are bound to the statement by position
    Map<Input, IDataContainer> imageInputMap= new LinkedHashMap<>();
    
    // validate each input data
    for (Input input: this.getInputs()) {
      // The resolved container holds the actual value for this run; the declared input itself is
      // left unchanged.
      IDataContainer resolved= DataItemResolver.resolveReplaceable(input, context);
            
      // We do not support complex data
      if (resolved.getValue().isPresent()==false) {
        // The reported element number is zero-based, taken from the input's position in the list.
        logger.log(COMPONENT_ID, "The input element number " + this.getInputs().indexOf(input) +" contains complex data. " + "Only simple data is allowed.",resolved, ILogger.Severity.ERROR);  
        throw new ExecutionStoppedException("The input element number " +this.getInputs().indexOf(input) + " contains complex data. Only simple data is allowed");
      }
      
      // Check if the input data is in the correct format (integer)
      switch(input.getType()) {
        case INTEGER:
          // A value such as "abc" or "1.5" is rejected here with a message naming the value,
          // rather than failing later during binding.
          if (!IntegerValidator.getInstance().isValid(resolved.getValue().get())) {
            throw new ExecutionStoppedException("The Integer input contains a non-valid value:"+resolved.getValue().get());   
          }
          break;
        case BOOLEAN:  
          break;
        case STRING:  
          break;
        default:
          throw new ExecutionStoppedException("The input type :"+input.getType()+" is not supported");
      }
            
      imageInputMap.put(input, resolved);
      
      // Log the data that will be used as the source
      logger.log(COMPONENT_ID, "Resolved input data", resolved, ILogger.Severity.VERBOSE);
    }
   
    // The result is built from a fresh builder. It carries the id and max rows but not the
    // database name or the description.
    Builder builder= SQLSelectComponent.createBuilder().setMaxRows(this.maxRows).setId(this.getId());

    // Substitute any variables in the SQL statement and set the result to the Builder associated with result
    if (VariableSubstitution.containsVariable(this.statement)) {
      try {
        builder.setStatement(VariableSubstitution.substituteVariables(this.statement, context));
      } catch (InvalidContextDataException | InvalidDataPathException e) {
        throw new ExecutionStoppedException("SQL contains variable that cannot be substituted", e);
      }
      
      // Log that we now have substituted the variables
      logger.log(COMPONENT_ID, ILogger.Severity.LOG,"SQL statement contained variable, now it has been substuted and the SQL is: ", builder.statement);
    } else {
      // Set the SQL statement as the builder SQL statement
      builder.setStatement(this.statement);
    }
    
    // Add the inputs with their resolved values to the result
    for (Map.Entry<Input, IDataContainer> entry : imageInputMap.entrySet()) {
      Input input= entry.getKey();
      // The copied input holds the resolved children, so the result records the values actually
      // bound to the query.
      builder.addInput(new Input(input.getName().get(), input.getType(), input.getFormat(), entry.getValue().getDataChildren()));
    }
    
    // The declared outputs are passed on unchanged; handleResult reads them from the builder for
    // column names and timestamp formats.
    for (Output output : this.getOutputs()) {
      builder.addOutputType(output);
    }

    // Execute the sql statement and build the result
    Connection connection= null;
    PreparedStatement preparedStatement= null;
    ResultSet resultSet= null;
    
    try {
      // Get connection
      try {
        logger.log(COMPONENT_ID, "Establishing connection to database " + database, ILogger.Severity.LOG);
        // Any failure is wrapped, including non-SQL exceptions from the environment, so callers
        // only see ExecutionStoppedException.
        connection= context.getEnvironment().getDatabaseConnection(database, context.getUserId(), context.getPassword());
      } catch (Exception e) {
        logger.log(COMPONENT_ID,"Unable to get a database connection. " + e.getMessage(), ILogger.Severity.ERROR);
        throw new ExecutionStoppedException("Unable to get a database connection. " + e.getMessage(), e);
      }
          
      // Prepare the statement
      try {
        logger.log(COMPONENT_ID,ILogger.Severity.LOG,"Preparing the SQL statement: ",builder.statement); 
          
        preparedStatement= connection.prepareStatement(builder.statement);
        
        // Set the max rows the query shall return
        if (maxRows>0) {
          logger.log(COMPONENT_ID,ILogger.Severity.LOG, "Setting max rows to: ", maxRows); 
          preparedStatement.setMaxRows(maxRows);
        }
      } catch (SQLException e) {
        logger.log(COMPONENT_ID, "Unable to prepare the SQL statement. " + e.getMessage(), ILogger.Severity.ERROR);
        throw new ExecutionStoppedException("Unable to prepare the SQL statement. " + e.getMessage(), e);
      }
          
      // Set up the prepared statement
      logger.log(COMPONENT_ID,"Setting up the SQL statement with parameters", ILogger.Severity.LOG);
      try {
        // Exception is caught broadly because binding can also throw IllegalArgumentException or
        // NumberFormatException, not only SQLException.
        setupStatement(preparedStatement, builder);
      } catch (Exception e) {
        logger.log(COMPONENT_ID,"Unable to setup the SQL statement. " + e.getMessage(), ILogger.Severity.ERROR);
        throw new ExecutionStoppedException("Unable to setup the SQL statement. " + e.getMessage(), e);
      }
      
      // Execute the SQL statement
      try {
        logger.log(COMPONENT_ID,"Executing the SQL statement", ILogger.Severity.LOG);
        resultSet= preparedStatement.executeQuery();
      } catch (SQLException e) {
        logger.log(COMPONENT_ID, "Unable to execute the SQL statement. " + e.getMessage(), ILogger.Severity.ERROR);
        throw new ExecutionStoppedException("Unable to execute the SQL statement. " + e.getMessage(), e);
      }
      
      // Handle the result from the statement
      try {
        logger.log(COMPONENT_ID,"Handling the SQL result", ILogger.Severity.LOG);
        handleResult(resultSet, builder);
      } catch (SQLException e) {
        logger.log(COMPONENT_ID,"Unable to handle SQL result. "+ e.getMessage(), ILogger.Severity.ERROR);
        throw new ExecutionStoppedException("Unable to handle SQL result. " + e.getMessage(), e);
      }
    } finally {
      // Close ResultSet
      if (resultSet!=null) {
        try {
          resultSet.close();
        } catch (SQLException e) {
          logger.log(COMPONENT_ID,"Unable to close the database result set. " + e.getMessage(), ILogger.Severity.WARNING);
        }
      }
      // Close PreparedStatement
      if (preparedStatement!=null) {
        try {
          preparedStatement.close();
        } catch (SQLException e) {
          logger.log(COMPONENT_ID, "Unable to close the database prepared statement" + e.getMessage(), ILogger.Severity.WARNING);
        }
      }
      // Close Connection
      if (connection!=null) {
        try {
          connection.close();
        } catch (SQLException e) {
          logger.log(COMPONENT_ID,"Unable to close the database connection" + e.getMessage(), ILogger.Severity.WARNING);
        }
      }
    }
    
    logger.log(COMPONENT_ID,"Finished SQLSelect. Number of rows selected:" + builder.rows.size(), ILogger.Severity.INFO);
            
    // build checks that the id and statement are set; both were copied into the builder above.
    SQLSelectComponent result = builder.build();
    logger.log(COMPONENT_ID,"Resulting rows:", result.getReferencableData().get(), ILogger.Severity.VERBOSE);

    return result;
  }
  
  /**
   * Binds the builder's inputs in list order. JDBC parameters are 1-based, so the input at index i
   * fills placeholder i+1. For example, inputs [name STRING, age INTEGER] on "where n=? and a=?"
   * lead to setString(1, ...) and then setInt(2, ...).
   */
  private static void setupStatement(PreparedStatement preparedStatement, Builder builder) throws SQLException {
    for (int i=0; i<builder.inputs.size();i++) {
      Input input= builder.inputs.get(i);
      // The value is present because interprete rejected inputs whose resolved value was absent.
      String value= input.getValue().get();
      switch(input.getType()) {
        case STRING:
          preparedStatement.setString(i+1, value);
          break;
        case INTEGER:
          preparedStatement.setInt(i+1,Integer.parseInt(value));
          break;
        case BOOLEAN:
          preparedStatement.setBoolean(i+1,Boolean.parseBoolean(value));
          break;
        case TIMESTAMP:
          throw new IllegalArgumentException("Timestamp not implemented yet as input type");
        default:
          throw new IllegalArgumentException("Type not supported:" + input.getType());
      }
    }
  }

  
  /**
   * Reads every row of the result set and adds one list of named data items per row to the
   * builder. The metadata is fetched once and reused for every row.
   */
  private static void handleResult(ResultSet resultSet, Builder builder) throws SQLException {
    ResultSetMetaData metaData= resultSet.getMetaData();
        
    while (resultSet.next()) {
      List<IDataItem> columnValues= new ArrayList<IDataItem>();
        
      // Columns are visited 1-based, in the order the query returns them.
      for (int i=1; i<=metaData.getColumnCount(); i++) {
        String name;
        // Use the column label, computed columns such as count(*) may have a label but no name
        String colName= metaData.getColumnLabel(i);
              
        // Output names replace column names only when their count equals the column count, and
        // then they are matched by position. Three outputs for three columns rename all three
        // columns, while two outputs for three columns keep the column labels.
        if (builder.outputs.size()==metaData.getColumnCount()) {
          name= builder.outputs.get(i-1).getName().get();
        } else {
          name= colName;
        }
              
        Object value= resultSet.getObject(i);
        if (value instanceof Timestamp) {
          SimpleDateFormat sdf= sdfDefault;
          // Check if a format has been defined for this timestamp
          for (Output output :builder.outputs) {
            // A timestamp's output is found by a case-insensitive match against either the column
            // label or the column name. If several outputs match and have a format, the last one
            // wins; otherwise the default format is used.
            if (output.getName().get().equalsIgnoreCase(colName) || output.getName().get().equalsIgnoreCase(metaData.getColumnName(i))){
              if (output.getFormat().isPresent()) {
                sdf= new SimpleDateFormat(output.getFormat().get());
              }
            }
          }

          // Format the timestamp
          Timestamp ts= (Timestamp)value;
          columnValues.add(DataFactory.create(name, sdf.format(ts)));
        } else {
          // Values are trimmed, a null value becomes empty
          columnValues.add(DataFactory.create(name,value==null ? "" : value.toString().trim()));
        }
      }
        
      builder.addRow(columnValues);
    }
  }
  
  @Override
  public Optional<IDataContainer> getReferencableData() {
    // Always present. It holds the "Row" items built in the constructor, not the live rows of a
    // later interprete call.
    return Optional.of(dataContainer);
  }
  
  @Override
  public String getLangTypeId() {
    return COMPONENT_ID;
  }
  
  @Override
  public List<IASTNode> getChildren() {
    // The order is inputs, then outputs, then the "Row" items with their column values.
    List<IASTNode> list= new ArrayList<>();
    list.addAll(this.inputs);
    list.addAll(this.outputs);
    list.addAll(this.getReferencableData().get().getChildren());
    return list;
  }
  
  public String getStatement() {
    return this.statement;
  }
  
  public int getMaxRows() {
    return this.maxRows;
  }
  
  public List<Input> getInputs() {
    return this.inputs;
  }
  
  public List<Output> getOutputs() {
    return this.outputs;
  }
  

  public Optional<String> getDatabaseName() {
    return this.databaseName;
  }
  
  /**
   * Changing the statement or the row limit affects the next interprete call. The rows already
   * held are not rebuilt.
   */
  public void setStatement(String statement) {
    this.statement= statement;
  }
  
  public void setMaxRows(int value) {
    this.maxRows= value;
  }
  


  /**
   * Used both to declare a component and, inside interprete, to collect the resolved inputs, the
   * statement and the fetched rows. The default of -1 rows means no limit is set, and the database
   * name defaults to absent.
   */
  public static class Builder extends AbstractXaExecutableBuilder<SQLSelectComponent, Builder> {
    private final List<Input> inputs= new ArrayList<>();
    private final List<Output> outputs= new ArrayList<>();
    private final List<List<IDataItem>> rows= new ArrayList<>();
    private String statement;
    private int maxRows= -1;
    protected Optional<String> databaseName= Optional.absent();

    public Builder setStatement(String statement) {
      this.statement= statement;
      return this;
    }
    
    public Builder setDatabaseName(Optional<String> databaseName) {
      this.databaseName= databaseName;
      return this;
    }
    
    public Builder setMaxRows(int maxRows) {
      this.maxRows= maxRows;
      return this;
    }
    
    /**
     * Wraps a single value as a one-element data list with no format.
     */
    public Builder addInput(String name, Type type, IDataItem value) {
      inputs.add(new Input(name, type, Optional.absent(), Lists.newArrayList(value)));
      return this;
    }
    
    public Builder addInput(Input input) {
      inputs.add(input);
      return this;
    }
    
    public Builder addInputTimestamp(String name, String format, IDataItem value) {
      inputs.add(new Input(name, Type.TIMESTAMP, Optional.of(format), Lists.newArrayList(value)));
      return this;
    }
    
    public Builder addOutputType(Output output) {
      outputs.add(output);
      return this;
    }

    public Builder addOutputType(String name) {
      outputs.add(new Output(name, Optional.absent()));
      return this;
    }

    /**
     * Replaces all existing outputs, including any timestamp formats, with plain named outputs.
     */
    public Builder setOutputTypes(List<String> names) {
      // Clear any output data defined
      outputs.clear();
      
      // Set the new output types
      for (String name : names) {
        outputs.add(new Output(name, Optional.absent()));
      }
      
      return this;
    }
    
    public Builder addOutputTimestampType(String name, String format) {
      outputs.add(new Output(name, Optional.of(format)));
      return this;
    }
    
    public Builder addRow(List<IDataItem> columnValues) {
      rows.add(columnValues);
      return this;
    }
    
    public Builder addRow(IDataItem... columnValues) {
      rows.add(Lists.newArrayList(columnValues));
      return this;
    }
    
    /**
     * Each given item's children become one row. This reverses the constructor's "Row" wrapping,
     * so the children of getReferencableData can be fed back in.
     */
    public Builder addRows(List<IDataItem> rows) {
      for (IDataItem rowItem : rows) {
        this.rows.add(rowItem.getDataChildren());
      }
      return this;
    }

    public List<List<IDataItem>> getRows() {
      return rows;
    }

    @Override
    public Builder fromExisting(SQLSelectComponent component) {
      setId(component.getId().get())
              .setDescription(component.getDescription())
              .setStatement(component.getStatement())
              .setMaxRows(component.getMaxRows());
      
      inputs.addAll(component.getInputs());
      outputs.addAll(component.getOutputs());
      rows.addAll(component.rows);
      databaseName = component.getDatabaseName();
      
      return this;
    }
    
    public List<Input> getInputs() {
      return inputs;
    }
    
    public List<Output> getOutputs() {
      return outputs;
    }
    
   
    @Override
    public SQLSelectComponent build() {
      // The id must be present and non-empty, and the statement must be non-null and non-empty.
      Preconditions.checkArgument(id.isPresent() && id.get().length()>0, "Id must be defined");
      Preconditions.checkArgument(!Strings.isNullOrEmpty(this.statement),"statement must be set");
      
      StringUtils.countMatches(statement, "?");
      
      return new SQLSelectComponent(this);
    } 
  }
  
  /**
   * An Output that also carries a value type and a data container. The data-container methods all
   * forward to that wrapped container, so an input can stand wherever its resolved data is
   * expected.
   */
  public static class Input extends Output implements IDataContainer {
    protected final Type type;
    private final IDataContainer data;
      
    public Input(String name, Type type, Optional<String> format, List<IDataItem> values) {
      super(name, format);
      this.type= type;
      this.data= DataContainer.create(values);
    }
    
    @Override
    public boolean isSimulated() {
      return this.data.isSimulated();
    }
    
    @Override
    public boolean isEmpty() {
      return this.data.isEmpty();
    }

    @Override
    public Optional<String> getValue() {
      return this.data.getValue();
    }
    
    @Override
    public List<IDataItem> getDataChildren() {
      return this.data.getDataChildren();
    }
    
    @Override
    public void addChild(IDataItem item) {
      this.data.addChild(item);
    }
    
    @Override
    public void addChild(int index, IDataItem item) {
      this.data.addChild(index, item);
    }

    @Override
    public void deleteChild(IDataItem item) {
      this.data.deleteChild(item);
    }
    
    @Override
    public List<IDataItem> getChildren() {
      return this.data.getChildren();
    }
    

    public Type getType() {
      return this.type;
    }

    @Override
    public Optional<MDataContainer> getMDataContainer() {
      // This class is not supposed to be mocked  
      return Optional.absent();
    }
    @Override
    public void setMDataContainer(MDataContainer mDataContainer) {
      // This class is not supposed to be mocked  
    }
        
  }
  
  /**
   * A named data item with no children. Its optional format applies only to timestamp columns in
   * handleResult; other types ignore it.
   */
  public static class Output extends DataItem {
    protected final String name;
    protected final Optional<String> format;
    
    public Output(String name, Optional<String> format) {
      super(name, Collections.emptyList());
      this.name= name;
      this.format= format;
    }

    public Optional<String> getFormat() {
      return this.format;
    }
    
    @Override
    public List<IDataItem> getChildren() {
      return Collections.emptyList();
    }
    
  }
  
}
