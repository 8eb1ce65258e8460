/*
 * Native command transport: a one-way send, or a request that takes an accept function and returns
 * reply bytes.
 */
package io.github.talvinor.contour.core.native_;

import kotlin.jvm.functions.Function1;

public interface NativePort {
   void send(int command, byte[] payload);

   byte[] request(int command, byte[] payload, Function1 accept) throws java.io.IOException;
}
