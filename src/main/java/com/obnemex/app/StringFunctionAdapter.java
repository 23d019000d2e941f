/*
 * Wraps a Kotlin Function1 as a java.util.function.Function. A null delegate throws
 * NullPointerException, and a result that is not a String throws ClassCastException.
 */
package com.obnemex.app;

import java.util.function.Function;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class StringFunctionAdapter implements Function {
   public final Function1 delegate;

   public StringFunctionAdapter(Function1 delegate) {
      this.delegate = delegate;
   }

   @Override
   public final Object apply(Object input) {
      Intrinsics.checkNotNullParameter(this.delegate, "$tmp0");
      return (String)this.delegate.invoke(input);
   }
}
