// Stand-in for the platform's entity type definition: its reference type, model and runtime metadata in one object.
package com.e1c.g5rt.appengine.core.entity.runtime;

import com.e1c.g5.datalayer.misc.LongName;
import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.Field;
import com.e1c.g5.datalayer.views.MultipleField;
import com.e1c.g5.datalayer.views.ReferenceView;
import com.e1c.g5rt.appengine.core.entity.common.EntityRefHolder;
import com.e1c.g5rt.appengine.core.entity.common.model.EntityModel;
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.IAttributeMetadata;
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.RuntimeEntityMetadata;
import com.e1c.g5rt.types.G5GenType;
import com.e1c.g5rt.types.G5Type;
import com.e1c.g5rt.types.IG5Type;
import com.e1c.g5rt.types.QNames;
import com.e1c.g5rt.types.TypeDomain;
import com.e1c.g5rt.types.collections.ReadableArrayG5Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Entities of a type live in its reference view: the column REF holds each entity's EntityRef, ID
 * its key string, and each attribute has a column of its name. An attribute whose one type is an array is multiple:
 * its items live in a storage view of their own (REF holding the container's EntityRef, ITEM the
 * item).
 */
public final class EntityType extends G5Type implements EntityRefHolder, EntityModel, RuntimeEntityMetadata {

	static final ShortName REF = ShortName.unqualified("REF");
	public static final ShortName ID = ShortName.unqualified("ID");
	static final ShortName ITEM = ShortName.unqualified("ITEM");

	private final String name;
	private final String uniqueId = UUID.randomUUID().toString();
	private final List<Attribute> attributes = new ArrayList<>();

	public EntityType(String name) {
		super(name);
		this.name = name;
	}

	public Attribute addAttribute(String attributeName, IG5Type... types) {
		Attribute attribute = new Attribute(attributeName, new LinkedHashSet<>(Arrays.asList(types)));
		attributes.add(attribute);
		return attribute;
	}

	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public QNames getQNames() {
		return new QNames(name);
	}

	@Override
	public EntityModel getEntityType() {
		return this;
	}

	@Override
	public LongName getViewName() {
		return LongName.unqualified(name);
	}

	@Override
	public List<Attribute> properties() {
		return Collections.unmodifiableList(attributes);
	}

	@Override
	public IAttributeMetadata getProperty(String attributeName) {
		return attributes.stream().filter(a -> a.name.equals(attributeName)).findFirst().orElse(null);
	}

	@Override
	public IAttributeMetadata getProperty(UUID id) {
		return attributes.stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
	}

	ReferenceView buildView() {
		ReferenceView view = new ReferenceView(getViewName(), new Field(REF, new QNames(REF.getNamePlain()), TypeDomain.of(this)));
		for (Attribute a : attributes) {
			TypeDomain domain = new TypeDomain(a.types);
			if (a.isMultiple()) {
				view.addField(new MultipleField(view, a.column(), a.getQNames(), domain, a.storageView(),
						view.getReferenceField(), new Field(ITEM, a.getQNames(), new TypeDomain(a.itemTypes()))));
			} else {
				view.addField(new Field(a.column(), a.getQNames(), domain));
			}
		}
		return view;
	}

	public final class Attribute implements IAttributeMetadata {

		private final UUID id = UUID.randomUUID();
		private final String name;
		private final Set<IG5Type> types;

		Attribute(String name, Set<IG5Type> types) {
			this.name = name;
			this.types = Collections.unmodifiableSet(types);
		}

		@Override
		public UUID getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public QNames getQNames() {
			return new QNames(name);
		}

		@Override
		public Set<IG5Type> getTypeSet() {
			return types;
		}

		boolean isMultiple() {
			return types.size() == 1 && types.iterator().next().getSpec().hasBaseWithSpec(ReadableArrayG5Type.INSTANCE);
		}

		Set<? extends IG5Type> itemTypes() {
			return ((G5GenType) types.iterator().next()).typeArg(0);
		}

		ShortName column() {
			return ShortName.unqualified(name);
		}

		LongName storageView() {
			return LongName.unqualified(EntityType.this.name + "_" + name);
		}

		@Override
		public String toString() {
			return EntityType.this.name + "." + name;
		}
	}
}
