// Part of the IDE stand-in: copies the bean properties (getter/setter pairs, public fields) of one object onto another.
package com.intellij.util.xmlb;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class XmlSerializerUtil {
    public static <T> void copyBean(T from, T to) {
        try {
            // Every property with both a getter and a setter is copied, and no annotation is
            // checked; the IDE's copyBean skips accessors marked @Transient.
            for (PropertyDescriptor property : Introspector.getBeanInfo(from.getClass()).getPropertyDescriptors()) {
                if (property.getReadMethod() != null && property.getWriteMethod() != null)
                    property.getWriteMethod().invoke(to, property.getReadMethod().invoke(from));
            }
            for (Field field : from.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
                    field.set(to, field.get(from));
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
