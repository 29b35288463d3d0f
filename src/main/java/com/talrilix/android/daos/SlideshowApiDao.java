/*
 * Slideshow response: a base URL string and a list of images, each with its own url and link, plus
 * the inherited fault fields. Nothing here joins the base URL with an image url.
 */
package com.talrilix.android.daos;

import java.util.List;

public class SlideshowApiDao extends BaseApiDao {
    private String slideshow_baseurl;

    private List<ImageDao> images;

    public String getSlideshow_baseurl() {
        return slideshow_baseurl;
    }

    public List<ImageDao> getImages() {
        return images;
    }

    public class ImageDao {
        private String url;

        private String link;

        public String getLink() {
            return link;
        }

        public String getUrl() {
            return url;
        }
    }
}
