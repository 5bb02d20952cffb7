// Stand-in for the File-AID API (com.elnetec.fileaid): the host and port of the engine that runs a specification.
package com.elnetec.fileaid.ex.common.api.impl.assets;

public class ExecutionHost
{
    private final String name;
    private final String description;
    private final String host;
    private final Integer port;

    public ExecutionHost(String name, String description, String host, Integer port)
    {
        this.name = name;
        this.description = description;
        this.host = host;
        this.port = port;
    }
}
