/*
 * Runs a SQL script as a single JDBC batch inside one transaction and returns a copy of this
 * component whose statement holds the text that was actually executed. interprete first chooses
 * the database name, then substitutes context variables into the statement, opens a connection,
 * splits the script on semicolons into batch entries, executes and commits them, and finally
 * closes the statement and the connection. Builder serves both the parser and interprete, which
 * starts from fromExisting and swaps in the substituted statement. A failure at any stage is
 * logged at ERROR and rethrown as ExecutionStoppedException, which stops the run.
 */
package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IASTNode;
import com.elnetec.xatester.xaunit.ast.IDataContainer;
import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.builders.IXaComponentBuilder;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.exceptions.InvalidContextDataException;
import com.elnetec.xatester.xaunit.exceptions.InvalidDataPathException;
import com.elnetec.xatester.xaunit.execution.IExecutionContext;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.elnetec.xatester.xaunit.execution.ILogger.Severity;
import com.elnetec.xatester.xaunit.util.VariableSubstitution;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SQLUpdateComponent
		extends AbstractXaExecutable
		implements IXaExecutable {

	/** Component ID */
    public static final String COMPONENT_ID = "SQLUpdate";

    private final String name;
    private final String description;
	private final String statement;
	/**
	 * Absent means the database name comes from the execution context or, failing that, from the
	 * environment default; see getDatabaseName(context, logger).
	 */
	protected Optional<String> databaseName;

	public static class Builder
			implements IXaComponentBuilder<SQLUpdateComponent> {
		private String name;
		private String description;
        private String statement;
		/**
		 * Starts absent so that a component built without setDatabaseName falls back to the
		 * context or the environment.
		 */
		protected Optional<String> databaseName = Optional.<String>absent();

		public Builder setStatement(String statement) {
			this.statement = statement;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setName(String name) {
            this.name = name;
            return this;
        }

		public Builder setDatabaseName(Optional<String> databaseName) {
			this.databaseName = databaseName;
			return this;
		}

		/**
		 * Splits on every semicolon, and Java's split drops trailing empty pieces, so "UPDATE a
		 * SET x=1; DELETE FROM b;" yields two entries: "UPDATE a SET x=1" and " DELETE FROM b". A
		 * null statement throws NullPointerException here.
		 */
		public String[] getStatements() {
			return statement.split("\\;");
		}

		@Override
		public Builder fromExisting(SQLUpdateComponent component) {
			name = component.getName();
			statement = component.getStatement();
			description = component.getDescription();
			databaseName = component.getDatabaseName();
			return this;
		}

		@Override
		public SQLUpdateComponent build() {
		    // Only the name is defaulted, to an empty string; statement, description and database
		    // name are passed on as they stand.
		    if (null == name) { name = ""; }
			return new SQLUpdateComponent(this);
		}
	}

	public Optional<String> getDatabaseName() {
		return databaseName;
	}

	/**
	 * @return a new Builder instance
	 */
	public static Builder createBuilder() {
		return new Builder();
	}

	public SQLUpdateComponent(Builder builder){
		super(Optional.absent());
		this.name = builder.name;
		this.description = builder.description;
		this.statement = builder.statement;
		this.databaseName = builder.databaseName;
	}


	@Override
	public String getLangTypeId() {
		return COMPONENT_ID;
	}

    public String getName() {
        return name;
    }

	@Override
    public String getDescription() {
        return description;
    }

	public String getStatement() {
		return statement;
	}

	/**
	 * Precedence is the component's own database, then the context's database, then the
	 * environment default. For example, with the component unset and the context set to "test",
	 * "test" is returned. The value may be null or empty, and the caller checks for that.
	 */
	private String getDatabaseName(final IExecutionContext context, final ILogger logger) {
		if (databaseName.isPresent()) {
			logger.log(COMPONENT_ID, Severity.INFO, "Using database from SQLUpdate:", databaseName.get());
			return databaseName.get();
		} else if (context.getDatabase().isPresent()) {
			logger.log(COMPONENT_ID, Severity.INFO, "Using database from ExecutionContext:", context.getDatabase().get());
			return context.getDatabase().get();
		} else {
			logger.log(COMPONENT_ID, Severity.INFO, "Using database from Environment:", context.getEnvironment().getDefaultDatabase());
			return context.getEnvironment().getDefaultDatabase();
		}
	}

	@Override
    public IXaExecutable interprete(IExecutionContext context, IProgressMonitor pmonitor) throws ExecutionStoppedException {
        ILogger logger = context.getLogger();
        // The copy carries the name, description, database name and original statement; only the
        // statement is replaced below, so the returned component reflects the executed SQL.
        Builder builder = SQLUpdateComponent.createBuilder().fromExisting(this);

		logger.log(COMPONENT_ID, Severity.INFO, "Interpreting SQL Updating statement");        

        final String database = getDatabaseName(context, logger);

        // Covers every source: even the environment default may be null or empty, and the
        // connection is never attempted in that case.
        if (Strings.isNullOrEmpty(database)) {
			throw new ExecutionStoppedException("Cannot execute SQL Updating statement. No database name has been defined. A database name must be defined at the Environment/Connection or at the Execution Context");
        }

        // Substitution runs only when a variable is present. A variable that cannot be resolved
        // stops execution instead of sending unresolved text to the database.
        if (VariableSubstitution.containsVariable(statement)) {
            try {
				builder.setStatement(VariableSubstitution.substituteVariables(statement, context));
			} catch (InvalidContextDataException | InvalidDataPathException e) {
				throw new ExecutionStoppedException("SQL contains variable that cannot be substituted", e);
            }
			logger.log(COMPONENT_ID, Severity.LOG, "SQL statement contained variable, now it has been substituted and the SQL is: \n", builder.statement);
        } else {
			logger.log(COMPONENT_ID, Severity.LOG, "SQL statement: \n", builder.statement);
            builder.setStatement(statement);
        }

        // Both start as null so the finally block closes only what was actually opened.
        Connection connection = null;
		Statement st = null;
		try {
            //Get database connection
            try {
                logger.log(COMPONENT_ID, "Establishing connection to database " + database, Severity.LOG);
				connection = context.getEnvironment().getDatabaseConnection(database, context.getUserId(), context.getPassword());
            } catch (Exception e) {
                logger.log(COMPONENT_ID, "Unable to get a database connection. "+e.getMessage(), Severity.ERROR);
                throw new ExecutionStoppedException("Unable to get a database connection. "+e.getMessage(), e);
            }

            //create an SQL statement
            try {
                st = connection.createStatement();
            } catch (SQLException e) {
                logger.log(COMPONENT_ID, "Unable to create the SQL statement. "+e.getMessage(), Severity.ERROR);
                throw new ExecutionStoppedException("Unable to create the SQL statement. "+e.getMessage(), e);
			}

			//add statements
            try {
				// Reads from the builder, so the batch uses the substituted SQL rather than the
				// field on this component.
				final String[] statements = builder.getStatements();
				for (int i = 0; i < statements.length; i++)
					st.addBatch(statements[i]);
            } catch (SQLException e) {
                logger.log(COMPONENT_ID, "Unable to set SQL statements. Error message: " +e.getMessage(), Severity.ERROR);
                throw new ExecutionStoppedException("Unable to set SQL statements. "+e.getMessage(), e);
			}

            //execute SQL statement
			int updatedRows = 0;
            try {
                logger.log(COMPONENT_ID, Severity.LOG, "Executing the SQL: ", builder.statement);
				// With autocommit off, none of the batch entries is committed until every one has
				// run; commit is reached only if executeBatch returns normally.
				connection.setAutoCommit(false);
				int[] rowCounts = st.executeBatch();
				// The per-entry counts are summed as returned; for example, counts [3, 0, 2]
				// report 5 updated rows.
				for (int i = 0; i < rowCounts.length; i++) {
					updatedRows = updatedRows + rowCounts[i];
				}
				connection.commit();			
            } catch (SQLException e) {
				logger.log(COMPONENT_ID, "Unable to execute the SQL Update, Insert or Delete statement. "+e.getMessage(), Severity.ERROR);
				throw new ExecutionStoppedException(
						"Unable to execute the SQL Update, Insert or Delete statement. " + e.getMessage(), e);
            }

			logger.log(COMPONENT_ID, "Number of updated rows " + updatedRows, Severity.LOG);

		} finally {
			// The statement is closed before its connection. Close failures are only logged as
			// warnings, so they never replace an exception thrown in the try block.
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					logger.log(COMPONENT_ID,
							"Unable to close the SQL statement" + e.getMessage(), Severity.WARNING);
				}
			}
            if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.log(COMPONENT_ID,
							"Unable to close the database connection" + e.getMessage(), Severity.WARNING);
				}
            }
		}

		//set output data
        return builder.build();
    }

	@Override
    public Optional<IDataContainer> getReferencableData() {
        return Optional.<IDataContainer>absent();
    }

	@Override
    public List<? extends IASTNode> getChildren() {
        return Collections.emptyList();
    }

}
