/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form;

/** The size a form opens in (values such as "800px" or "80%"). */
public class StyleCss {
    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "{width: " + width + ", height: " + height + "}";
    }
}
