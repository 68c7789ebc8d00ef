package com.velmetec.apptronic.vast;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.net.URI;

/**
 * Reads a MediaFile from its element: the text is the media URL and the "type" attribute its mime
 * type.
 */
public class MediaFileConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
        return clazz.equals(Vast.Ad.InLine.Creative.Linear.MediaFile.class);
    }

    @Override
    public void marshal(Object value,
                        HierarchicalStreamWriter writer,
                        MarshallingContext context) {

        //Marshalling of media files is not implemented
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
                            UnmarshallingContext context) {
        try {
            return new Vast.Ad.InLine.Creative.Linear.MediaFile(new URI(reader.getValue().trim()), reader.getAttribute("type"));
        } catch (Exception e) {
            throw new ConversionException(e);
        }
    }
}
