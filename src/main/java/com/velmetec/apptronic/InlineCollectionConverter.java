package com.velmetec.apptronic;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DocumentReader;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Local converter of a collection field whose items stand directly in the parent element, one
 * element each, under the field's alias: the first item element and the like-named siblings that
 * follow it form the collection.
 */
public class InlineCollectionConverter implements Converter {
	private Mapper mapper;
	private ReflectionProvider reflectionProvider;

	public InlineCollectionConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
		this.mapper = mapper;
		this.reflectionProvider = reflectionProvider;
	}

	public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
		return Collection.class.isAssignableFrom(clazz);
	}

	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
		//Marshalling of inline collections is not implemented
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Collection collection = (Collection) reflectionProvider.newInstance(mapper.defaultImplementationOf(context.getRequiredType()));
		String itemName = reader.getNodeName();
		Class itemType = mapper.realClass(itemName);
		collection.add(context.convertAnother(collection, itemType));
		// The parent meets one field element only once, so the following siblings are read here;
		// the reader is left in the last one, where the parent expects it
		while (nextSiblingIs(reader, itemName)) {
			reader.moveUp();
			reader.moveDown();
			collection.add(context.convertAnother(collection, itemType));
		}
		return collection;
	}

	private boolean nextSiblingIs(HierarchicalStreamReader reader, String name) {
		if (!(reader.underlyingReader() instanceof DocumentReader)) {
			return false;
		}
		Object current = ((DocumentReader) reader.underlyingReader()).getCurrent();
		if (!(current instanceof Node)) {
			return false;
		}
		Node sibling = ((Node) current).getNextSibling();
		while (sibling != null && !(sibling instanceof Element)) {
			sibling = sibling.getNextSibling();
		}
		return sibling != null && name.equals(sibling.getNodeName());
	}
}
