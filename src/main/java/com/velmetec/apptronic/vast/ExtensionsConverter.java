/*
 * XStream converter that builds an Extensions object by walking the children of the Extensions
 * element. Each child is added with its "type" attribute as the key and its trimmed text as the
 * value. Marshalling does nothing.
 */
package com.velmetec.apptronic.vast;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Reads the Extensions element: each Extension child is added under its "type" attribute with its
 * text as content.
 */
public class ExtensionsConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
        return clazz.equals(Vast.Ad.InLine.Extensions.class);
    }

    @Override
    public void marshal(Object value,
                        HierarchicalStreamWriter writer,
                        MarshallingContext context) {

        //Marshalling of extensions is not implemented
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
                            UnmarshallingContext context) {
        Vast.Ad.InLine.Extensions extensions = new Vast.Ad.InLine.Extensions();
        // Every child counts, whatever its element name; a child without a "type" attribute is
        // added under a null key.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            extensions.addExtension(reader.getAttribute("type"), reader.getValue().trim());
            // moveUp returns the reader to the Extensions element, so hasMoreChildren then looks
            // at the next child.
            reader.moveUp();
        }
        return extensions;
    }
}
