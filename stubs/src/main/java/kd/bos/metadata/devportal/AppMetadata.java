/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.devportal;

/** The metadata of a business application. */
public class AppMetadata {
    private final AppElement appElement;

    public AppMetadata(AppElement appElement) {
        this.appElement = appElement;
    }

    public AppElement getAppElement() {
        return appElement;
    }
}
