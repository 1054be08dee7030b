/*
 * Declares how a source is bound to a named resource of a class.
 */
package app.asset;

public interface AssetSource
{
  public abstract void open(Class owner, String name);
}
