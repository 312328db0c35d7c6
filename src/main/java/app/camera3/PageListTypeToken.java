package app.camera3;

import java.util.List;

/**
 * Empty subclass whose generic supertype keeps List<? extends UploadTaskRecord> readable at run
 * time.
 */
public final class PageListTypeToken extends d5.a_2<List<? extends UploadTaskRecord>> {
}
