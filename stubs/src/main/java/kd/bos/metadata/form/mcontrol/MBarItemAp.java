/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.mcontrol;

import java.util.Map;

import kd.bos.metadata.form.control.BarItemAp;

/** The design of a mobile toolbar button, which may show an image. */
public class MBarItemAp extends BarItemAp {
    private String imageKey;
    private String imgWidth;
    private String imgHeight;
    private int fontSize;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setImgWidth(String imgWidth) {
        this.imgWidth = imgWidth;
    }

    public void setImgHeight(String imgHeight) {
        this.imgHeight = imgHeight;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> meta = super.createControl();
        put(meta, "imageKey", imageKey);
        put(meta, "imgW", imgWidth);
        put(meta, "imgH", imgHeight);
        if (fontSize > 0) {
            meta.put("fsz", fontSize);
        }
        return meta;
    }
}
