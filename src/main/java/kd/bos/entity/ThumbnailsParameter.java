/*
 * One thumbnail size of a picture field: its tag (used in the thumbnail file name
 * "<name>_thumbnails_<tag>.<ext>") and its scale.
 */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class ThumbnailsParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String thumbnailsTag;
    private double scale;

    @SimplePropertyAttribute
    public String getThumbnailsTag() {
        return thumbnailsTag;
    }

    public void setThumbnailsTag(String thumbnailsTag) {
        this.thumbnailsTag = thumbnailsTag;
    }

    @SimplePropertyAttribute
    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
