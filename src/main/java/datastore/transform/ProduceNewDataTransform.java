package datastore.transform;

import coroutines.Continuation;

import datastore.CorruptionException;
import datastore.CorruptionHandler;

import functions.Function1;

import jvm.Intrinsics;

/**
 * Recovers from corruption by substituting data built from the exception.
 */
public final class ProduceNewDataTransform implements CorruptionHandler {
   private final Function1 produceNewData;

   public ProduceNewDataTransform(Function1 produceNewData) {
      Intrinsics.checkNotNullParameter(produceNewData, "produceNewData");
      this.produceNewData = produceNewData;
   }

   @Override
   public Object handleCorruption(CorruptionException ex, Continuation continuation) {
      // The function's return value becomes the handler's result. The continuation is not used.
      return produceNewData.invoke(ex);
   }
}
