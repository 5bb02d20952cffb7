/*
 * Defines string keys for repository extension settings, such as libraries, modules, CICS and MQ
 * names, DB2 ids, and category ids. Other code reads these settings by key.
 */
package com.elnetec.xatester.xaunit.platforms;

public class RepositoryExtensionConstants {
	public static final String SOURCELIBRARY = "sourcelibrary";
	public static final String SOURCELIBRARIES = "sourcelibraries";
	public static final String LOADLIBRARY = "loadlibrary";
	public static final String LOADLIBRARIES = "loadlibraries";
	public static final String LISTINGLIBRARIES = "listinglibraries";
	public static final String SYSDEBUGLIBRARIES = "sysdebuglibraries";
	public static final String MAINMODULE = "mainmodule";
	public static final String CICS_MQMGR = "mqmgr";
	public static final String CICS_MQQUEUE = "mqqueue";
	public static final String ISERIES_LIBRARIES = "librarylists";
	public static final String AMODE24 = "amode24";
	public static final String COPYBOOK_NAMES = "copybooknames";
	public static final String CHANNEL = "channel";
	public static final String APPLID = "applid";
	public static final String RUNTIME = "runtime";
	public static final String DB2_ID = "db2id";
	public static final String DB2_PLAN = "db2plan";
	public static final String INCLUDE = "include";
	public static final String TRANSID = "transid";
	/**
	 * Has the same value as RUNTIME, so a lookup by value cannot tell a runtime category id from
	 * the runtime setting.
	 */
	public static final String CATEGORY_ID_RUNTIME = "runtime";
	public static final String CATEGORY_ID_SOURCE = "source";
	public static final String CALLINTERFACE = "callinterface";
	public static final String ARG_LENGTH = "arglength";

	/**
	 * Private, so the class only serves as a holder of constants and is never instantiated.
	 */
	private RepositoryExtensionConstants() {

	}
}
