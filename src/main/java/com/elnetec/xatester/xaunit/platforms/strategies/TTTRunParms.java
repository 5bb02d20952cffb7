/*
 * Plain mutable holder of run options handed to TTTRunnerBuilder.setTTTRunParms.
 */
package com.elnetec.xatester.xaunit.platforms.strategies;

public class TTTRunParms {
	public boolean useStubs;
	public int repeat;
	public String bininpFileName;
	public String binrefFileName;
	public String binresFileName;
	public boolean debugTest;
}
