package app.ui;

import app.ui.ComposeCalls;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.foundation.layout.WindowInsets;
import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material3.AppBarKt;
import androidx.compose.material3.ButtonColors;
import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.SurfaceKt;
import androidx.compose.material3.TextKt;
import androidx.compose.material3.TopAppBarColors;
import androidx.compose.material3.TopAppBarDefaults;
import androidx.compose.material3.TopAppBarScrollBehavior;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.style.TextAlign;
import androidx.compose.ui.text.style.TextDecoration;
import androidx.compose.ui.unit.Dp;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Compose functions whose JVM names Java source can't spell (Kotlin's mangled `Text--4IGK_g`, written
 * `Text__4IGK_g` by the decompiler). Each method keeps the decompiled name and the real JVM parameter
 * list (receiver first for members) and forwards to the real method.
 */
public final class ComposeCalls {
    private static final Class<?> C = Composer.class, I = int.class, J = long.class, F = float.class;
    private static final MethodHandle TEXT = find(TextKt.class, "Text--4IGK_g", void.class, String.class, Modifier.class, J, J, FontStyle.class, FontWeight.class, FontFamily.class, J, TextDecoration.class, TextAlign.class, J, I, boolean.class, I, I, Function1.class, TextStyle.class, C, I, I, I);
    private static final MethodHandle ICON = find(IconKt.class, "Icon-ww6aTOc", void.class, ImageVector.class, String.class, Modifier.class, J, C, I, I);
    private static final MethodHandle TOP_APP_BAR = find(AppBarKt.class, "TopAppBar-GHTll3U", void.class, Function2.class, Modifier.class, Function2.class, Function3.class, F, WindowInsets.class, TopAppBarColors.class, TopAppBarScrollBehavior.class, C, I, I);
    private static final MethodHandle TOP_APP_BAR_COLORS = find(TopAppBarDefaults.class, "topAppBarColors-zjMxDiM", TopAppBarColors.class, J, J, J, J, J, C, I, I);
    private static final MethodHandle SURFACE = find(SurfaceKt.class, "Surface-T9BRK9s", void.class, Modifier.class, Shape.class, J, J, F, F, BorderStroke.class, Function2.class, C, I, I);
    private static final MethodHandle ROUNDED_CORNER_SHAPE = find(RoundedCornerShapeKt.class, "RoundedCornerShape-0680j_4", RoundedCornerShape.class, F);
    private static final MethodHandle BUTTON_COLORS = find(ButtonDefaults.class, "buttonColors-ro_MJ88", ButtonColors.class, J, J, J, J, C, I, I);
    private static final MethodHandle TEXT_BUTTON_COLORS = find(ButtonDefaults.class, "textButtonColors-ro_MJ88", ButtonColors.class, J, J, J, J, C, I, I);
    private static final MethodHandle PRIMARY = find(ColorScheme.class, "getPrimary-0d7_KjU", J);
    private static final MethodHandle ON_PRIMARY = find(ColorScheme.class, "getOnPrimary-0d7_KjU", J);
    private static final MethodHandle ERROR = find(ColorScheme.class, "getError-0d7_KjU", J);
    private static final MethodHandle SURFACE_COLOR = find(ColorScheme.class, "getSurface-0d7_KjU", J);
    private static final MethodHandle ON_SURFACE_VARIANT = find(ColorScheme.class, "getOnSurfaceVariant-0d7_KjU", J);
    private static final MethodHandle WHITE = find(Color.Companion.class, "getWhite-0d7_KjU", J);
    private static final MethodHandle DP = find(Dp.class, "constructor-impl", F, F);

    private ComposeCalls() {
    }

    /** A static method, or a member (its receiver then comes first) when no static one has that name. */
    private static MethodHandle find(Class<?> owner, String name, Class<?> returns, Class<?>... params) {
        MethodType type = MethodType.methodType(returns, params);
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        try {
            return lookup.findStatic(owner, name, type);
        } catch (ReflectiveOperationException notStatic) {
            try {
                return lookup.findVirtual(owner, name, type);
            } catch (ReflectiveOperationException e) {
                throw new LinkageError(owner.getName() + "." + name, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    public static void Text__4IGK_g(String text, Modifier modifier, long color, long fontSize, FontStyle fontStyle, FontWeight fontWeight, FontFamily fontFamily, long letterSpacing, TextDecoration textDecoration, TextAlign textAlign, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines, Function1 onTextLayout, TextStyle style, Composer composer, int changed, int changed1, int defaults) {
        try {
            TEXT.invokeExact(text, modifier, color, fontSize, fontStyle, fontWeight, fontFamily, letterSpacing, textDecoration, textAlign, lineHeight, overflow, softWrap, maxLines, minLines, onTextLayout, style, composer, changed, changed1, defaults);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void Icon_ww6aTOc(ImageVector imageVector, String contentDescription, Modifier modifier, long tint, Composer composer, int changed, int defaults) {
        try {
            ICON.invokeExact(imageVector, contentDescription, modifier, tint, composer, changed, defaults);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void TopAppBar_GHTll3U(Function2 title, Modifier modifier, Function2 navigationIcon, Function3 actions, float expandedHeight, WindowInsets windowInsets, TopAppBarColors colors, TopAppBarScrollBehavior scrollBehavior, Composer composer, int changed, int defaults) {
        try {
            TOP_APP_BAR.invokeExact(title, modifier, navigationIcon, actions, expandedHeight, windowInsets, colors, scrollBehavior, composer, changed, defaults);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static TopAppBarColors topAppBarColors_zjMxDiM(TopAppBarDefaults receiver, long containerColor, long scrolledContainerColor, long navigationIconContentColor, long titleContentColor, long actionIconContentColor, Composer composer, int changed, int defaults) {
        try {
            return (TopAppBarColors) TOP_APP_BAR_COLORS.invokeExact(receiver, containerColor, scrolledContainerColor, navigationIconContentColor, titleContentColor, actionIconContentColor, composer, changed, defaults);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void Surface_T9BRK9s(Modifier modifier, Shape shape, long color, long contentColor, float tonalElevation, float shadowElevation, BorderStroke border, Function2 content, Composer composer, int changed, int defaults) {
        try {
            SURFACE.invokeExact(modifier, shape, color, contentColor, tonalElevation, shadowElevation, border, content, composer, changed, defaults);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static RoundedCornerShape RoundedCornerShape_0680j_4(float size) {
        try {
            return (RoundedCornerShape) ROUNDED_CORNER_SHAPE.invokeExact(size);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static ButtonColors buttonColors_ro_MJ88(ButtonDefaults receiver, long containerColor, long contentColor, long disabledContainerColor, long disabledContentColor, Composer composer, int changed, int defaults) {
        try {
            return (ButtonColors) BUTTON_COLORS.invokeExact(receiver, containerColor, contentColor, disabledContainerColor, disabledContentColor, composer, changed, defaults);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static ButtonColors textButtonColors_ro_MJ88(ButtonDefaults receiver, long containerColor, long contentColor, long disabledContainerColor, long disabledContentColor, Composer composer, int changed, int defaults) {
        try {
            return (ButtonColors) TEXT_BUTTON_COLORS.invokeExact(receiver, containerColor, contentColor, disabledContainerColor, disabledContentColor, composer, changed, defaults);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static long getPrimary_0d7_KjU(ColorScheme scheme) {
        return color(PRIMARY, scheme);
    }

    public static long getOnPrimary_0d7_KjU(ColorScheme scheme) {
        return color(ON_PRIMARY, scheme);
    }

    public static long getError_0d7_KjU(ColorScheme scheme) {
        return color(ERROR, scheme);
    }

    public static long getSurface_0d7_KjU(ColorScheme scheme) {
        return color(SURFACE_COLOR, scheme);
    }

    public static long getOnSurfaceVariant_0d7_KjU(ColorScheme scheme) {
        return color(ON_SURFACE_VARIANT, scheme);
    }

    public static long getWhite_0d7_KjU(Color.Companion companion) {
        try {
            return (long) WHITE.invokeExact(companion);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static float constructor_impl(float value) {
        try {
            return (float) DP.invokeExact(value);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * A value class's member by its JVM name (`equals-impl0`, `toString-impl`, `unbox-impl`...): static on a
     * Class owner, else called on the boxed instance.
     */
    public static Object impl(Object owner, String name, Object... args) {
        boolean isStatic = owner instanceof Class;
        Class<?> type = isStatic ? (Class<?>) owner : owner.getClass();
        for (java.lang.reflect.Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && java.lang.reflect.Modifier.isStatic(m.getModifiers()) == isStatic) {
                try {
                    return m.invoke(isStatic ? null : owner, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new LinkageError(type.getName() + "." + name, e);
                }
            }
        }
        throw new LinkageError(type.getName() + "." + name);
    }

    private static long color(MethodHandle getter, ColorScheme scheme) {
        try {
            return (long) getter.invokeExact(scheme);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
}
