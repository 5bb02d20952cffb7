/*
 * Returns the zOS agent accessor for a JESzOSAgentStrategy; any other strategy, including null,
 * raises IllegalArgumentException.
 */
package com.elnetec.xatester.xaunit.platforms.jobs;

public class JobInfoAccessStrategyFactory
{
	public static IJobInfoAccessStrategy create(IJESStrategy jesStrategy)
	{
		if(jesStrategy instanceof JESzOSAgentStrategy) {
			return new ZOSAgentJobInfoAccessor();
		}

		throw new IllegalArgumentException("JobInfoAccessorStrategy can only be created for the zOS agent or FTP. And when FTP is selected there must be an FTPClient available"); //$NON-NLS-1$
	}
}
