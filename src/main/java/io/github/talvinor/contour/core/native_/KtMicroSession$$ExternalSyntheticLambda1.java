/*
 * Reply check for a KtMicro register request: it parses the raw reply bytes with the device key of
 * the port held in the repo and reports whether they decode as the register and slot given at
 * construction.
 */
package io.github.talvinor.contour.core.native_;

import androidx.emoji2.text.MetadataRepo;

import io.github.talvinor.contour.usb.WalkPlayPort;

import kotlin.Result$Failure;
import kotlin.jvm.functions.Function1;

public final class KtMicroSession$$ExternalSyntheticLambda1 implements Function1 {
   public final KtMicroCodec$Frame frame;
   public final int register;
   public final byte slot;
   public final MetadataRepo repo;

   public KtMicroSession$$ExternalSyntheticLambda1(MetadataRepo repo, KtMicroCodec$Frame frame, int register, int slot) {
      this.repo = repo;
      this.frame = frame;
      this.register = register;
      // Narrowed to a byte, so only the low 8 bits of the slot reach parseRegister.
      this.slot = (byte)slot;
   }

   // True when the reply parses as the requested register.
   @Override
   public Object invoke(Object reply) {
      WalkPlayPort port = (WalkPlayPort)this.repo.mEmojiCharArray;
      byte[] bytes = (byte[])reply;
      Object parsed;
      try {
         parsed = KtMicroCodec.parseRegister(new KtMicroCodec$Reply(port.deviceKey, bytes), port.deviceKey, this.register, this.slot);
      } catch (Throwable e) {
         // Any exception while parsing becomes a failure value, so a malformed reply makes the
         // check return false instead of throwing.
         parsed = new Result$Failure(e);
      }

      return !(parsed instanceof Result$Failure);
   }
}
