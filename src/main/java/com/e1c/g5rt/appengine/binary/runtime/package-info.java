/**
 * Parameters in this package are non-null unless marked.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.appengine.binary.runtime;

import com.e1c.annotations.ParametersAreNonnullByDefault;
