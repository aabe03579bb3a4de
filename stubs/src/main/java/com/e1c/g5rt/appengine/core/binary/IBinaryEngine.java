// Stand-in for the platform's binary engine under its second name.
package com.e1c.g5rt.appengine.core.binary;

public interface IBinaryEngine extends BinaryProvider {
}
