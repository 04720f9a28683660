/*
 * Keeps a private 56-byte copy of key material and hands it to methods picked at run time through
 * ArgBoxer. derive and export each XOR the caller's nonce with the static mask, resolve a Method
 * from a fixed id and that masked value, and invoke it statically, unwrapping
 * InvocationTargetException so the callee's own exception reaches the caller.
 */
package org.b.crypto2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.args.ArgBoxer;
import org.args.ConstantTable;

public final class KeySchedule extends CipherBase {
    private final byte[] keyBytes = new byte[56];
    private static final long mask = ConstantTable.combine(-2837255144468539758L, 2111038822019681685L, null).advance(222383935694206L);

    public KeySchedule(byte[] source, int offset) {
        super(true);
        // Throws IndexOutOfBoundsException unless source holds at least 56 bytes from offset.
        System.arraycopy(source, offset, keyBytes, 0, 56);
    }

    public byte[] derive(long nonce) throws Throwable {
        long masked = mask ^ nonce;
        long token = masked ^ 0x1517ec4d27faL;
        Object[] args = ArgBoxer.pack(token, keyBytes);
        Method target = ArgBoxer.resolveMethod(2475295092347854769L, masked);
        try {
            return (byte[]) target.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    public KeyBlob export(long nonce) throws Throwable {
        long masked = mask ^ nonce;
        long token = masked ^ 0x1ac4d74c395cL;
        byte[] output = new byte[56];
        Object[] args = ArgBoxer.box(keyBytes, token, 0, output, 0);
        Method target = ArgBoxer.resolveMethod(-7059941594074731277L, masked);
        try {
            target.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        // The invoked method was handed output with start offset 0, so the blob wraps whatever
        // that call wrote there.
        return new KeyBlob(output, 0);
    }
}
