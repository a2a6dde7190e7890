/*
 * Forwards an Intent that the caller has already built as the launch request, unchanged. It wraps
 * the returned result code and data Intent in an ActivityResult and does no other processing.
 */
package activity.result.contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PassThroughIntentContract extends ActivityResultContract {
   public static final Companion companion = new Companion(null);

   @Override
   public Intent createIntent(Context context, Object input) {
      // The untyped input must be an Intent; any other type fails here with a ClassCastException.
      return passThroughIntent(context, (Intent) input);
   }

   public Intent passThroughIntent(Context context, Intent input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      return input;
   }

   @Override
   public ActivityResult parseResult(int resultCode, Intent intent) {
      return new ActivityResult(resultCode, intent);
   }

   public static final class Companion {
      private Companion() {}

      public Companion(DefaultConstructorMarker defaultConstructorMarker) {
         this();
      }
   }
}
