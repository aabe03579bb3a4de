/**
 * Makes parameters in this package non-null unless they are marked otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.appengine.binary.runtime.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;
