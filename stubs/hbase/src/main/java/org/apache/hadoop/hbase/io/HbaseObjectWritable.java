package org.apache.hadoop.hbase.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * Stands in for the cluster client library's HbaseObjectWritable: writes a value under its declared
 * class (the class name, then the value) and reads both back. Strings, byte arrays, enums and lists
 * (each element under its own class) have their own form; primitives (boxed) and any other
 * Serializable value, such as the client API's request objects, go through Java serialization.
 */
public class HbaseObjectWritable {
  private static final Class<?>[] PRIMITIVES = { boolean.class, byte.class, char.class, short.class,
      int.class, long.class, float.class, double.class };

  private Class<?> declaredClass;

  public Class<?> getDeclaredClass() {
    return declaredClass;
  }

  public static void writeObject(DataOutput out, Object instance, Class<?> declaredClass,
      Configuration conf) throws IOException {
    // The class name always goes out as modified UTF-8 text here, while the library writes a short
    // code for the classes in its own table and the name only for other classes. So bytes from one
    // can't be read by the other.
    out.writeUTF(declaredClass.getName());
    out.writeBoolean(instance != null);
    if (instance == null) {
      return;
    }
    if (declaredClass == String.class) {
      writeBytes(out, ((String) instance).getBytes(StandardCharsets.UTF_8));
    } else if (declaredClass == byte[].class) {
      writeBytes(out, (byte[]) instance);
    } else if (declaredClass.isEnum()) {
      out.writeUTF(((Enum<?>) instance).name());
    } else if (List.class.isAssignableFrom(declaredClass)) {
      List<?> list = (List<?>) instance;
      out.writeInt(list.size());
      for (Object element : list) {
        writeObject(out, element, element == null ? Object.class : element.getClass(), conf);
      }
    } else if (instance instanceof Serializable) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
        oos.writeObject(instance);
      }
      writeBytes(out, bytes.toByteArray());
    } else {
      throw new IOException("Can't write " + instance.getClass().getName() + " as " + declaredClass.getName());
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Object readObject(DataInput in, HbaseObjectWritable objectWritable, Configuration conf)
      throws IOException {
    String className = in.readUTF();
    Class<?> declaredClass = null;
    for (Class<?> primitive : PRIMITIVES) {
      if (primitive.getName().equals(className)) {
        declaredClass = primitive;
      }
    }
    try {
      if (declaredClass == null) {
        declaredClass = conf.getClassByName(className);
      }
    } catch (ClassNotFoundException e) {
      throw new IOException("Can't find class " + className, e);
    }
    if (objectWritable != null) {
      objectWritable.declaredClass = declaredClass;
    }
    if (!in.readBoolean()) {
      return null;
    }
    if (declaredClass == String.class) {
      return new String(readBytes(in), StandardCharsets.UTF_8);
    } else if (declaredClass == byte[].class) {
      return readBytes(in);
    } else if (declaredClass.isEnum()) {
      return Enum.valueOf((Class<Enum>) declaredClass, in.readUTF());
    } else if (List.class.isAssignableFrom(declaredClass)) {
      int size = in.readInt();
      List<Object> list = new ArrayList<Object>(size);
      for (int i = 0; i < size; i++) {
        list.add(readObject(in, null, conf));
      }
      return list;
    }
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(readBytes(in)))) {
      return ois.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }

  private static void writeBytes(DataOutput out, byte[] bytes) throws IOException {
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  private static byte[] readBytes(DataInput in) throws IOException {
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    return bytes;
  }
}
