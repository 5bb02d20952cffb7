// Stand-in for the File-AID API (com.elnetec.fileaid): specification types. The callers name none (only valueOf of the scenario's text), so none
// is known here and valueOf refuses every name.
package com.elnetec.fileaid.common.api.assets;

public enum SpecificationType
{
}
