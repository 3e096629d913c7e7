// Stand-in for the outside org.revenj package, written from this project's calls.
package org.revenj.postgres.jinq;

import org.revenj.postgres.jinq.transform.MetamodelUtil;

public class JinqMetaModel extends MetamodelUtil {
}
