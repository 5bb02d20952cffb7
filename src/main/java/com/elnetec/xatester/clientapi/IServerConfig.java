/*
 * Exposes a single server setting that tells whether user statistics are saved.
 */
package com.elnetec.xatester.clientapi;

public interface IServerConfig
{
	boolean isSaveUserStatistics();

}
