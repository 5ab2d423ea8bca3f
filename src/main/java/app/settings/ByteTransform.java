/*
 * Contract for a keyed, block-based byte transformation applied to whole byte arrays.
 */
package app.settings;

interface ByteTransform {

  public void setKey(byte[] key);

  public int getBlockSize();

  public byte[] transform(byte[] value);
}
