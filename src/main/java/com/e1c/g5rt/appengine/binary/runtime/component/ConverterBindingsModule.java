/*
 * Adds the binary runtime's implementations to the ConverterQualifier-tagged multibound sets of
 * filter, view and field converters. Each @Binds @IntoSet method adds one element, and the method
 * names play no part in which set receives it.
 */
package com.e1c.g5rt.appengine.binary.runtime.component;

import com.e1c.g5rt.appengine.binary.runtime.internal.BlobExpirationFieldConverter;
import com.e1c.g5rt.appengine.binary.runtime.internal.BlobGenerationFieldConverter;
import com.e1c.g5rt.appengine.binary.runtime.internal.DistinctViewConverter;
import com.e1c.g5rt.appengine.binary.runtime.internal.TypedFieldFilterConverter;
import com.e1c.g5rt.appengine.core.commons.di.ConverterQualifier;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFilterG5Converter;
import com.e1c.g5rt.datalayer.migration.comparison.converters.IViewConverter;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.IntoSet;

@Module
public interface ConverterBindingsModule {

    @Binds
    @IntoSet
    @ConverterQualifier
    IFilterG5Converter bindFilterConverter(TypedFieldFilterConverter filterConverter);

    @Binds
    @IntoSet
    @ConverterQualifier
    IViewConverter bindViewConverter(DistinctViewConverter viewConverter);

    /**
     * This method and the next both add to the same qualified Set<IFieldConverter>, so consumers
     * receive both field converters side by side, in no order that the module defines.
     */
    @Binds
    @IntoSet
    @ConverterQualifier
    IFieldConverter bindFieldConverter(BlobExpirationFieldConverter fieldConverter);

    @Binds
    @IntoSet
    @ConverterQualifier
    IFieldConverter bindPrimitiveFieldConverter(BlobGenerationFieldConverter primitiveFieldConverter);
}
