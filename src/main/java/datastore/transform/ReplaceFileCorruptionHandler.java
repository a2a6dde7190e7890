/*
 * Recovers from corruption by calling the supplied function with the exception and returning
 * whatever it produces as the replacement data.
 */
package datastore.transform;

import kotlin.coroutines.Continuation;

import datastore.DataStoreException;
import datastore.CorruptionHandler;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class ReplaceFileCorruptionHandler implements CorruptionHandler {
   private final Function1 produceNewData;

   public ReplaceFileCorruptionHandler(Function1 produceNewData) {
      Intrinsics.checkNotNullParameter(produceNewData, "produceNewData");
      this.produceNewData = produceNewData;
   }

   @Override
   public Object handleCorruption(DataStoreException ex, Continuation continuation) {
      // The continuation is not used, and the function is invoked directly in this call.
      return produceNewData.invoke(ex);
   }
}
