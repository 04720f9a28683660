/*
 * Wraps an int as a map key whose hash is the int itself; equals compares the wrapped values only
 * while FlowState.current() is null.
 */
package org.b.i.a.cipher;

import org.args.ConstantTable;

class IntKey
{
  private final int key;
  private static final long KEY_SEED = ConstantTable.combine(5906253470805705784L, -6346303996292294681L, null).advance(167862806892891L);
  
  IntKey(int key)
  {
    this.key = key;
  }
  
  @Override
  public int hashCode()
  {
    return this.key;
  }
  
  @Override
  public boolean equals(Object paramObject)
  {
    String[] flags = FlowState.current();
    boolean sameType = paramObject instanceof IntKey;
    // while flow flags are set, only the type is compared
    if (flags != null) {
      return sameType;
    }
    return (sameType) && (((IntKey)paramObject).key == this.key);
  }
  
  /**
   * Reads the wrapped value for callers in this package; a null argument throws
   * NullPointerException.
   */
  static int keyOf(IntKey intKey)
  {
    return intKey.key;
  }
}
