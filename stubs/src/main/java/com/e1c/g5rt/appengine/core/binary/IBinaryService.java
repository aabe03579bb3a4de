// Stand-in for the platform's binary service under its second name.
package com.e1c.g5rt.appengine.core.binary;

public interface IBinaryService extends BinaryApplicationChecks {
}
