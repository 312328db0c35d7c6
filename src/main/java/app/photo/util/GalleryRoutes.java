package app.photo.util;

import kotlin.text.Regex;

public abstract class GalleryRoutes {
    /**
     * Accepts one gallery id segment followed by photos:batchDelete, settings or settings/detail.
     */
    public static final Regex galleryRoutePattern = new Regex("^/api/v2/phone/galleries/[^/]+/(photos:batchDelete|settings(?:/detail)?)$");
}
