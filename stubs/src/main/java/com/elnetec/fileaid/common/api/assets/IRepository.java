// Stand-in for the File-AID API (com.elnetec.fileaid): a repository, by name.
package com.elnetec.fileaid.common.api.assets;

public interface IRepository
{
}
