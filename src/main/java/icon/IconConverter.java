/*
 * Converts an IconCompat into a platform Icon. The value in a picks the factory, the payload in b
 * feeds it, and the tint settings are copied afterwards. The class also offers thin wrappers that
 * load a Drawable and resolve a Uri through UriResolver.
 */
package icon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;

public abstract class IconConverter {
    public static Uri uriOf(Object obj) {
        return UriResolver.resolve(obj);
    }

    /**
     * Delegates to Icon.loadDrawable, which returns null when the icon cannot be loaded.
     */
    public static Drawable createDrawable(Icon icon, Context context) {
        return icon.loadDrawable(context);
    }

    public static Icon toPlatformIcon(IconCompat iconCompat, Context context) {
        int type = iconCompat.a;
        Icon icon;
        switch (type) {
            // The object in b is returned as it is, so the tint steps below are skipped for this
            // case.
            case -1:
                return (Icon) iconCompat.b;
            case 1:
                icon = Icon.createWithBitmap((Bitmap) iconCompat.b);
                break;
            case 2: {
                String resPackage;
                if (type == -1) {
                    resPackage = UriResolver.resPackageOf(iconCompat.b);
                } else {
                    if (type != 2) {
                        throw new IllegalStateException("called getResPackage() on " + iconCompat);
                    }
                    // Uses j when it is non-empty. Otherwise it takes b up to the first colon, so
                    // "pkg:drawable/icon" yields "pkg", and a b without a colon is used whole.
                    resPackage = (iconCompat.j == null || TextUtils.isEmpty(iconCompat.j)) ? ((String) iconCompat.b).split(":", -1)[0] : iconCompat.j;
                }
                icon = Icon.createWithResource(resPackage, iconCompat.e);
                break;
            }
            case 3:
                // e and f are passed as the offset and length arguments into the byte array held
                // in b.
                icon = Icon.createWithData((byte[]) iconCompat.b, iconCompat.e, iconCompat.f);
                break;
            case 4:
                icon = Icon.createWithContentUri((String) iconCompat.b);
                break;
            case 5:
                icon = AdaptiveIconFactory.fromBitmap((Bitmap) iconCompat.b);
                break;
            case 6: {
                Uri uri;
                if (type == -1) {
                    uri = uriOf(iconCompat.b);
                } else {
                    if (type != 4 && type != 6) {
                        throw new IllegalStateException("called getUri() on " + iconCompat);
                    }
                    uri = Uri.parse((String) iconCompat.b);
                }
                icon = IconUriFactory.fromUri(uri);
                break;
            }
            default:
                // Any other value in a fails here, before any tint is applied.
                throw new IllegalArgumentException("Unknown type");
        }
        ColorStateList colorStateList = iconCompat.g;
        // A tint list is applied only when g is non-null.
        if (colorStateList != null) {
            icon.setTintList(colorStateList);
        }
        PorterDuff.Mode mode = iconCompat.h;
        // The mode in h is applied only when it differs from IconCompat.k, so otherwise the Icon
        // keeps the mode it was created with.
        if (mode != IconCompat.k) {
            icon.setTintMode(mode);
        }
        return icon;
    }
}
