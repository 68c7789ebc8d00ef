/*
 * XStream converter for int and Integer values. It reads text such as "01:02:03" as whole seconds
 * and does not write durations back. The trimmed text is split at colons, and exactly three parts
 * are required. Hours and minutes must be integers; the seconds part may have a fraction, which is
 * truncated.
 */
package com.velmetec.apptronic.vast;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Reads a VAST Duration, HH:MM:SS (the seconds may carry a fraction), as whole seconds.
 */
public class DurationConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz) {
        return clazz.equals(int.class) || clazz.equals(Integer.class);
    }

    @Override
    public void marshal(Object value,
                        HierarchicalStreamWriter writer,
                        MarshallingContext context) {

        //Marshalling of durations is not implemented
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
                            UnmarshallingContext context) {
        try {
            String[] parts = reader.getValue().trim().split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Duration is not HH:MM:SS: " + reader.getValue());
            }
            // "00:01:30.750" gives 0*3600 + 1*60 + 30 = 90; "1:30" has two parts and fails.
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Double.parseDouble(parts[2]);
        } catch (Exception e) {
            // Every failure, including a wrong number of parts or a non-numeric value, is wrapped
            // as a ConversionException.
            throw new ConversionException(e);
        }
    }
}
