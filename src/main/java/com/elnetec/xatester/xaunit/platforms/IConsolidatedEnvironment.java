/*
 * Adds setters for database name, driver name and URL, and environment type to IEnvironment.
 */
package com.elnetec.xatester.xaunit.platforms;

public interface IConsolidatedEnvironment extends IEnvironment {
	void setDatabaseName(String name);
	void setDriverName(String name);
	void setDriverURL(String URL);
	void setEnvironmentType(IEnvironmentType type);

}
