/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.operate;

/** Submits the form's bill (saves it first). */
public class Submit extends Save {
}
