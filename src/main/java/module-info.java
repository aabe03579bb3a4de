/**
 * Declares the binary runtime module. It lists the platform and library modules it reads, exports
 * its public runtime and component packages, restricts its internal packages to one server module,
 * and opens packages to Jackson for reflection.
 */
module com.e1c.g5rt.appengine.binary.runtime {
    requires com.e1c.annotations;
    requires datalayer.misc;
    requires datalayer.views;
    requires treesql.execution;
    requires treesql.model;
    requires com.e1c.g5rt.appengine.binary.common;
    requires com.e1c.g5rt.appengine.core.datalayer.common;
    requires com.e1c.g5rt.appengine.core.binary;
    requires com.e1c.g5rt.appengine.core.binary.espi;
    requires com.e1c.g5rt.appengine.core.commons;
    requires com.e1c.g5rt.appengine.core.prjapplier.api;
    requires com.e1c.g5rt.appengine.core.entity.common;
    requires com.e1c.g5rt.appengine.core.entity.runtime;
    requires com.e1c.g5rt.appengine.core.eventbus;
    requires com.e1c.g5rt.appengine.core.lock.espi;
    requires com.e1c.g5rt.appengine.core.lock.runtime;
    requires com.e1c.g5rt.appengine.core.mdd.common;
    requires com.e1c.g5rt.appengine.core.rtmetadata.api;
    requires com.e1c.g5rt.appengine.core.mdd.model;
    requires com.e1c.g5rt.appengine.core.runtime;
    requires com.e1c.g5rt.appengine.core.runtime.api;
    requires com.e1c.g5rt.appengine.core.runtime.espi;
    requires com.e1c.g5rt.appengine.core.variant.shared;
    // java.util.stream shim
    requires streamsupport_all;
    // Transitive, so any module reading this one also reads the blob storage API, whose
    // IObjectStoreInspector is implemented by a public class in an exported package here.
    requires transitive com.e1c.g5rt.blobstorage.api;
    requires com.e1c.g5rt.appliedobjects.stdlib.runtime;
    requires com.e1c.g5rt.bytes;
    requires com.e1c.g5rt.datalayer.migration.comparison;
    requires com.e1c.g5rt.exceptions;
    requires com.e1c.g5rt.serialization;
    requires com.e1c.g5rt.types;
    requires com.e1c.g5rt.utils.common;
    requires com.e1c.g5rt.utils.crypto;
    requires com.e1c.g5rt.utils.jackson;
    requires treesql.lang;
    requires annotations;
    requires dagger;
    requires com.google.common;
    requires javax.inject;
    requires com.fasterxml.jackson.annotation;
    requires com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.core;
    requires java.compiler;
    exports com.e1c.g5rt.appengine.binary.runtime;
    exports com.e1c.g5rt.appengine.binary.runtime.component;
    // The internal packages are exported only to the named server module, so no other module can
    // compile against them.
    exports com.e1c.g5rt.appengine.binary.runtime.internal to application.runtime.server;
    exports com.e1c.g5rt.appengine.binary.runtime.internal.serialization to application.runtime.server;
    // Opened for reflection only to Jackson databind, so it can reach non-public members when
    // serializing and deserializing without these packages being opened to other modules.
    opens com.e1c.g5rt.appengine.binary.runtime.internal to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.appengine.binary.runtime.internal.serialization to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.appengine.binary.runtime to com.fasterxml.jackson.databind;
}
