/*
 * Defines the abstract request contract, in which a subclass builds the launch Intent and turns
 * the returned code and Intent into a result. A subclass may also answer early through a
 * ResultHolder.
 */
package activity.result.contracts;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityResultContract {
   public static final class ResultHolder {
      private final Object value;

      public ResultHolder(Object value) {
         this.value = value;
      }

      public final Object getValue() {
         return this.value;
      }
   }

   public abstract Intent createIntent(Context context, Object input);

   public abstract Object parseResult(int resultCode, Intent intent);

   /**
    * Returns null by default, which means no early answer exists and the request has to be
    * launched.
    */
   public ResultHolder getSynchronousResult(Context context, Object input) {
      Intrinsics.checkNotNullParameter(context, "context");
      return null;
   }
}
