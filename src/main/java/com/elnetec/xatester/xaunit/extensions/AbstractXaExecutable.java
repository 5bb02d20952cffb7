package com.elnetec.xatester.xaunit.extensions;

import com.elnetec.xatester.xaunit.ast.IXaExecutable;
import com.elnetec.xatester.xaunit.ast.IXaReferencable;
import com.elnetec.xatester.xaunit.exceptions.ExecutionStoppedException;
import com.elnetec.xatester.xaunit.execution.ILogger;
import com.google.common.base.Optional;

/**
 * An abstract implementation of the IXaExecutable class
 * 
 */
public abstract class AbstractXaExecutable extends AbstractXaLangType implements IXaExecutable, IXaReferencable {

	/**
	 * Absent when the executable has no id, for example a DataStore built without one.
	 */
	private Optional<String> id;

	protected String description;

	public AbstractXaExecutable(Optional<String> id) {
		this.id = id;
	}

	@Override
	public Optional<String> getId() {
		return this.id;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the id this executable component
	 * 
	 * @param id the id
	 */
	public void setId(Optional<String> id) {
		this.id = id;
	}

	/**
	 * Utility method for logging error message and throwing an {@link ExecutionStoppedException}
	 * 
	 * @param logger the logger
	 * @param tag the tag to use
	 * @param error the error message
	 * @throws ExecutionStoppedException
	 */
	protected void logAndThrowStoppedExecution(ILogger logger, String tag, String error) throws ExecutionStoppedException {
		this.logAndThrowStoppedExecution(logger, tag, error, null);
	}

	/**
	 * Utility method for logging error message and throwing an {@link ExecutionStoppedException}
	 * 
	 * @param logger the logger
	 * @param tag the tag to use
	 * @param error the error message
	 * @param throwable the underlying throwable
	 * @throws ExecutionStoppedException
	 */
	protected void logAndThrowStoppedExecution(ILogger logger, String tag, String error, Throwable throwable) throws ExecutionStoppedException {
		// The message is logged before the throw, so it appears in the log even if a caller
		// catches the exception.
		logger.log(tag, error);
		// A null throwable means no cause is attached to the ExecutionStoppedException.
		if (throwable != null) {
			throw new ExecutionStoppedException(error, throwable);
		}
		else {
			throw new ExecutionStoppedException(error);
		}
	}

}
