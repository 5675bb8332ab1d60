/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** A tab container: keeps its active page and fires its select listeners. */
public class Tab extends Container {
    private final List<TabCloseListener> tabCloseListeners = new ArrayList<>();
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The user selects a page. */
    public void select(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(evt);
        }
    }

    public void addTabCloseListener(TabCloseListener listener) {
        tabCloseListeners.add(listener);
    }

    /** The user closes pages. */
    public void close(String... tabKeys) {
        if (currentTab != null && Arrays.asList(tabKeys).contains(currentTab)) {
            currentTab = null;
        }
        TabCloseEvent evt = new TabCloseEvent(this, Arrays.asList(tabKeys));
        for (TabCloseListener listener : new ArrayList<>(tabCloseListeners)) {
            listener.tabClose(evt);
        }
    }
}
