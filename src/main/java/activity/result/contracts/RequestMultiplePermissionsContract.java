/*
 * Requests several runtime permissions and reports the outcome as a map from permission name to a
 * granted flag. Before launching, getSynchronousResult checks each permission against the context.
 * If every one is already granted, it answers at once with all entries true; otherwise it returns
 * null, and the caller launches the Intent built by the companion. parseResult then reads the
 * permission and grant arrays from the returned Intent.
 */
package activity.result.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissionsContract extends ActivityResultContract {
   public static final Companion companion = new Companion(null);

   @Override
   public Intent createIntent(Context context, Object input) {
      return createRequestIntent(context, (String[]) input);
   }

   @Override
   public ResultHolder getSynchronousResult(Context context, Object input) {
      return checkSelfPermissions(context, (String[]) input);
   }

   public Intent createRequestIntent(Context context, String[] input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      return companion.buildRequestIntent(input);
   }

   public ResultHolder checkSelfPermissions(Context context, String[] input) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(input, "input");
      // An empty request needs no dialog, so it resolves at once to an empty map.
      if (input.length == 0) {
         return new ResultHolder(MapsKt.emptyMap());
      }

      // The loop stops at the first permission not yet granted, because one denial is enough to
      // require the request Intent.
      boolean allGranted = true;
      for (String permission : input) {
         if (!(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)) {
            allGranted = false;
            break;
         }
      }

      ResultHolder result = null;
      if (allGranted) {
         // Sizes the map for the number of inputs, with a floor of 16.
         int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
         Map map = new LinkedHashMap(capacity);
         for (String permission : input) {
            Pair pair = TuplesKt.to(permission, true);
            map.put(pair.getFirst(), pair.getSecond());
         }
         result = new ResultHolder(map);
      }
      // Null tells the caller that no early answer exists and the request must be launched.
      return result;
   }

   @Override
   public Map parseResult(int resultCode, Intent intent) {
      // A cancelled or failed request, or a missing data Intent, yields an empty map rather than
      // null.
      if (resultCode != Activity.RESULT_OK) {
         return MapsKt.emptyMap();
      }
      if (intent == null) {
         return MapsKt.emptyMap();
      }

      String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
      int[] grants = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
      if (grants != null && permissions != null) {
         Collection grantList = new ArrayList(grants.length);
         for (int grant : grants) {
            grantList.add(grant == PackageManager.PERMISSION_GRANTED);
         }
         // Pairs names with grant flags by position, and zip stops at the shorter list, so extra
         // entries on either side are dropped. For example, names [A, B] with results [GRANTED,
         // DENIED] become {A=true, B=false}.
         List zipped = CollectionsKt.zip(ArraysKt.toList(permissions), grantList);
         return MapsKt.toMap(zipped);
      }
      return MapsKt.emptyMap();
   }

   public static final class Companion {
      private Companion() {}

      public Intent buildRequestIntent(String[] input) {
         Intrinsics.checkNotNullParameter(input, "input");
         // The permissions extra key is the same one that parseResult reads back.
         Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
         Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
         return intent;
      }

      public Companion(DefaultConstructorMarker defaultConstructorMarker) {
         this();
      }
   }
}
