// Stand-in for the File-AID API (com.elnetec.fileaid): a specification, by name.
package com.elnetec.fileaid.common.api.assets;

public interface ISpecification
{
}
