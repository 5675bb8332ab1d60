/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
