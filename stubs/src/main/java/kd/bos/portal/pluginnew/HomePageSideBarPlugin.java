/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.svc.control.events.HomePageSideBarEvent;

/** A plugin of the home page that is told when an entry of the home page's sidebar is clicked. */
public class HomePageSideBarPlugin extends AbstractFormPlugin {

    public void homePageSideBarclick(HomePageSideBarEvent evt) {
    }
}
