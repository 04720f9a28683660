package org.telnelor;

/** The transform that {@link StringDecryptor} hands its bytes to; its methods are hidden. */
class ByteTransformImpl implements ByteTransform {
}
