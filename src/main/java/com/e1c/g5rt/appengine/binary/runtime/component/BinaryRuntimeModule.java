/*
 * Dagger module that declares no bindings and includes no other modules.
 */
package com.e1c.g5rt.appengine.binary.runtime.component;

import dagger.Module;

@Module
public abstract class BinaryRuntimeModule {
}
