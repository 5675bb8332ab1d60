/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.devportal;

/** The design of an app: its id and main settings. */
public class AppMetadata {
    private final String id;
    private final AppElement appElement;

    public AppMetadata(String id, AppElement appElement) {
        this.id = id;
        this.appElement = appElement;
    }

    public String getId() {
        return id;
    }

    public AppElement getAppElement() {
        return appElement;
    }
}
