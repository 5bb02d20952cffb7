// Stand-in for the File-AID API (com.elnetec.fileaid): the engines a specification can run on.
package com.elnetec.fileaid.common.api.assets;

public enum EngineCompatibilityType
{
    RDX, EXECSVR
}
