/*
 * Works out whether a set of declared types can hold binary object references, and collects the
 * blob ids a runtime value actually references. Both methods descend recursively into arrays and
 * structures.
 */
package com.e1c.g5rt.appengine.binary.runtime;

import com.e1c.g5rt.appengine.core.binary.G5BinaryObjectRef;
import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableDescriptor;
import com.e1c.g5rt.appengine.core.mdd.common.struct.storable.StorableStructType;
import com.e1c.g5rt.appengine.core.binary.types.BinaryTypes;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.types.G5GenType;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.collections.ReadableArrayG5Type;
import com.e1c.g5rt.types.collections.iface.IG5ReadableArray;
import com.e1c.g5rt.types.struct.G5Structure;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class BlobReferences
{

	/**
	 * True if the set holds the binary type itself, an array type whose element types (type
	 * argument 0) do, or a storable struct with any field whose types do; the descriptor supplies
	 * struct layouts at each level.
	 */
	public static boolean containsBinaryType(Set<? extends IG5Type> types, StorableDescriptor descriptor)
	{
		if (types.contains(BinaryTypes.BINARY_OBJECT))
			return true;
		
		for (IG5Type type : types)
		{
			if (type.getSpec().hasBaseWithSpec(ReadableArrayG5Type.INSTANCE))
			{
				if (containsBinaryType(((G5GenType)type).typeArg(0), descriptor))
					return true;
			}
			else if (type instanceof StorableStructType
				&& StreamSupport.stream(descriptor.getLayout((StorableStructType)type).fields())
					.anyMatch(it -> containsBinaryType(it.types(), descriptor)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The result is a set, so duplicates collapse: an array holding two references to one id
	 * yields one id. Null and any other value give an empty set.
	 */
	public static Set<BlobId> collectBlobIds(Object value)
	{
		if (value instanceof G5BinaryObjectRef)
			return Collections.singleton(((G5BinaryObjectRef)value).id());
		if (value instanceof IG5ReadableArray<?>)
		{
			Set<BlobId> ids = new HashSet<>();
			for (Object item : (IG5ReadableArray<?>)value)
				ids.addAll(collectBlobIds(item));
			return ids;
		}
		if (value instanceof G5Structure)
		{
			G5Structure struct = (G5Structure)value;
			// The ids from every field value are merged into one set.
			return StreamSupport.stream(struct.getLayout().fields())
				.map(struct::getFieldValue)
				.flatMap(it -> StreamSupport.stream(collectBlobIds(it)))
				.collect(Collectors.toSet());
		}
		return Collections.emptySet();
	}
	
	/**
	 * Only static methods; the class is never instantiated.
	 */
	private BlobReferences()
	{}
}
