package com.almemex.greendaodb;

import com.almemex.module.LocalDot;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a page's List&lt;LocalDot&gt; as a BLOB: the Java serialised form of an ArrayList copy
 * (the list handed in may be a view such as subList, which is not Serializable).
 */
public class LocalDotListConverter implements PropertyConverter<List<LocalDot>, byte[]> {
    @Override
    @SuppressWarnings("unchecked")
    public List<LocalDot> convertToEntityProperty(byte[] databaseValue) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(databaseValue))) {
            return (List<LocalDot>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] convertToDatabaseValue(List<LocalDot> entityProperty) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new ArrayList<>(entityProperty));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
