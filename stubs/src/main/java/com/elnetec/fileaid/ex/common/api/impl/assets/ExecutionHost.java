// Stand-in for the File-AID API (com.elnetec.fileaid): the host and port of the engine that runs a specification
// (not kept: no specification is ever run).
package com.elnetec.fileaid.ex.common.api.impl.assets;

public class ExecutionHost
{
    public ExecutionHost(String name, String description, String host, Integer port)
    {
    }
}
