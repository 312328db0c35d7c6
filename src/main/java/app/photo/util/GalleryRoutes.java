package app.photo.util;

import app.dispatch.ServerRegistry;

public abstract class GalleryRoutes {
    /**
     * Accepts one gallery id segment followed by photos:batchDelete, settings or settings/detail.
     */
    public static final ServerRegistry galleryRoutePattern = new ServerRegistry("^/api/v2/phone/galleries/[^/]+/(photos:batchDelete|settings(?:/detail)?)$");
}
