/*
 * Static helpers that read styled attribute values. Resource ids are resolved through
 * AppCompatResources and theme-attribute references through the current theme, and font-scale
 * checks read the configuration. Each method stands alone, and none recycles the array passed in,
 * so callers keep that duty.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

/**
 * Static helpers for reading styled attributes. A resource loaded through AppCompatResources is
 * preferred over the TypedArray's own value.
 */
public abstract class ThemeAttributes {
   /**
    * Loads through AppCompatResources when the attribute holds a resource id. Falls back to the
    * TypedArray's own list when the id is 0 or loading returns null; that list may be null when
    * the attribute is absent.
    */
   public static ColorStateList resolveColorStateList(Context context, TypedArray attributes, int index) {
      ColorStateList colors;
      if (attributes.hasValue(index)) {
         int resourceId = attributes.getResourceId(index, 0);
         if (resourceId != 0) {
            colors = AppCompatResources.getColorStateList(context, resourceId);
            if (colors != null) {
               return colors;
            }
         }
      }

      colors = attributes.getColorStateList(index);
      return colors;
   }

   /**
    * Same lookup as resolveColorStateList, for a TintTypedArray.
    */
   public static ColorStateList resolveColorStateListCompat(Context context, TintTypedArray attributes, int index) {
      ColorStateList colors;
      if (attributes.hasValue(index)) {
         int resourceId = attributes.getResourceId(index, 0);
         if (resourceId != 0) {
            colors = AppCompatResources.getColorStateList(context, resourceId);
            if (colors != null) {
               return colors;
            }
         }
      }

      colors = attributes.getColorStateList(index);
      return colors;
   }

   public static int resolveDimensionPixelSize(Context context, TypedArray attributes, int index, int defaultValue) {
      TypedValue value = new TypedValue();
      // Type 2 is a reference to a theme attribute, which is resolved against the current theme.
      if (attributes.getValue(index, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
         // The one-element array puts the referenced attribute at index 0 of the result; recycling
         // it right after the read returns it to the framework pool.
         TypedArray themeAttributes = context.getTheme().obtainStyledAttributes(new int[]{value.data});
         int size = themeAttributes.getDimensionPixelSize(0, defaultValue);
         themeAttributes.recycle();
         return size;
      } else {
         // A plain dimension is read directly, and defaultValue is used when the attribute has no
         // value.
         return attributes.getDimensionPixelSize(index, defaultValue);
      }
   }

   /**
    * Same order as the color lookups: AppCompatResources for a resource id, then the TypedArray's
    * own drawable, which may be null.
    */
   public static Drawable resolveDrawable(Context context, TypedArray attributes, int index) {
      Drawable drawable;
      if (attributes.hasValue(index)) {
         int resourceId = attributes.getResourceId(index, 0);
         if (resourceId != 0) {
            drawable = AppCompatResources.getDrawable(context, resourceId);
            if (drawable != null) {
               return drawable;
            }
         }
      }

      drawable = attributes.getDrawable(index);
      return drawable;
   }

   /**
    * The user's font scale factor, 1.0 at the default text size.
    */
   public static float getFontScale(Context context) {
      return context.getResources().getConfiguration().fontScale;
   }

   /**
    * Example: if index 5 has no value and fallbackIndex is 2, the result is 2; if 5 has a value,
    * the result is 5.
    */
   static int resolveIndexOrDefault(TypedArray attributes, int index, int fallbackIndex) {
      return attributes.hasValue(index) ? index : fallbackIndex;
   }

   /**
    * Returns null when the attribute is absent or is not a resource reference; only a resource id
    * builds a TextAppearance.
    */
   public static TextAppearance resolveTextAppearance(Context context, TypedArray attributes, int index) {
      if (attributes.hasValue(index)) {
         int resourceId = attributes.getResourceId(index, 0);
         if (resourceId != 0) {
            return new TextAppearance(context, resourceId);
         }
      }

      return null;
   }

   public static boolean isLargeFontScale(Context context) {
      boolean large;
      // Inclusive bound: a scale of exactly 1.3 counts as large, 1.15 does not.
      if (context.getResources().getConfiguration().fontScale >= 1.3F) {
         large = true;
      } else {
         large = false;
      }

      return large;
   }

   public static boolean isExtraLargeFontScale(Context context) {
      boolean extraLarge;
      // Also inclusive: 2.0 counts, so any extra-large scale is large as well.
      if (context.getResources().getConfiguration().fontScale >= 2.0F) {
         extraLarge = true;
      } else {
         extraLarge = false;
      }

      return extraLarge;
   }
}
