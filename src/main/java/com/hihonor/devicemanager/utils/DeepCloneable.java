/*
 * Makes deep copies by writing an object through Java serialization into an in-memory byte array,
 * then reading a new object graph back from those bytes. clone() on this class and its subclasses
 * takes the same route.
 */
package com.hihonor.devicemanager.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Object copy class: clones by serializing and deserializing.
 */
public class DeepCloneable implements Cloneable, Serializable {

    /**
     * Every object reachable from obj must be Serializable. An IOException or
     * ClassNotFoundException on either pass is rethrown as CloneNotSupportedException, keeping
     * only the original message.
     */
    public static <T extends Serializable> T deepCopy(T obj) throws CloneNotSupportedException {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try (ObjectOutputStream objectOutputStream =
                         new ObjectOutputStream(byteArrayOutputStream)) {
                objectOutputStream.writeObject(obj);
            }

            try (InputStream byteArrayInputStream =
                         new ByteArrayInputStream(byteArrayOutputStream.toByteArray())) {
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                return (T) objectInputStream.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new CloneNotSupportedException(e.getLocalizedMessage());
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return deepCopy(this);
    }
}
