/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.plugin;

/** Base of the plugins of mobile forms. */
public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
