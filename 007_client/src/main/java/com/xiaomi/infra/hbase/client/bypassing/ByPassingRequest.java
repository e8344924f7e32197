/*
 * Turns a reflected client call into a Base64 string and back. encodeToString writes the method
 * name, the parameter count and each argument tagged with its declared parameter type.
 * decodeFromString reads that layout into name, args and arg types, from which
 * reflectHBaseClientIntefaceMethod finds the matching HBaseClientInterface method.
 */
package com.xiaomi.infra.hbase.client.bypassing;

import com.xiaomi.infra.hbase.client.HBaseClientInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.io.HbaseObjectWritable;

public class ByPassingRequest {
    /**
     * One configuration is shared by all instances for argument serialization.
     */
    private static final Configuration conf = HBaseConfiguration.create();

    protected Method method;
    protected String methodName;
    protected Object[] args;
    protected Class<?>[] argsType;

    /**
     * Used for decoding, where decodeFromString fills the fields.
     */
    public ByPassingRequest() { }

    public ByPassingRequest(Method method, Object[] args) {
        this.method = method;
        this.methodName = method.getName();
        this.args = args;
        this.argsType = method.getParameterTypes();
    }

    public String encodeToString() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(os);

        dataOutput.writeUTF(methodName);
        dataOutput.writeInt(method.getParameterTypes().length);
        // The count comes from the method, not from args; for a method with no parameters the
        // proxy passes null args, which the loop never touches.
        for (int i = 0; i < method.getParameterTypes().length; i++) {
            HbaseObjectWritable.writeObject(dataOutput, args[i], method.getParameterTypes()[i], conf);
        }

        return Base64.encodeBase64String(os.toByteArray());
    }

    public void decodeFromString(String data) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(data));
        DataInputStream dataIn = new DataInputStream(in);

        methodName = dataIn.readUTF();
        args = new Object[dataIn.readInt()];
        argsType = new Class<?>[args.length];
        // One holder is reused for every argument; after each read it reports that argument's
        // declared class, keeping argsType equal to the original parameter types.
        HbaseObjectWritable objectWritable = new HbaseObjectWritable();
        for (int i = 0; i < args.length; i++) {
            args[i] = HbaseObjectWritable.readObject(dataIn, objectWritable, conf);
            argsType[i] = objectWritable.getDeclaredClass();
        }
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }

    public Class<?>[] getArgsType() {
        return argsType;
    }

    public static Method reflectHBaseClientIntefaceMethod(ByPassingRequest request) throws Exception {
        // Throws NoSuchMethodException when no interface method has this name and these exact
        // parameter types.
        return HBaseClientInterface.class.getMethod(request.getMethodName(), request.getArgsType());
    }
}
