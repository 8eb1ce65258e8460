/*
 * Native command transport: a one-way send, or a request that takes an accept function and returns
 * reply bytes; guard throws once the session the port was opened in is gone.
 */
package io.github.talvinor.contour.core.native_;

import kotlin.jvm.functions.Function1;

public interface NativePort {
   void send(int command, byte[] payload);

   byte[] request(int command, byte[] payload, Function1<? super byte[], Boolean> accept) throws java.io.IOException;

   void guard();
}
