/*
 * Describes reading one setting from a FiiO device: a command byte, a decode function and an
 * expected reply data byte, with equality and hash built from all three.
 */
package io.github.talvinor.contour.core.native_;

import kotlin.jvm.functions.Function1;

public final class SettingRead$FiioGet implements SettingRead {
   public final byte command;
   public final Function1 decode;
   public final byte replyData;

   /**
    * Both ints are narrowed to bytes, keeping only their low 8 bits: 0x1A5 would be stored as
    * 0xA5, which prints as -91.
    */
   public SettingRead$FiioGet(int command, Function1 decode, int replyData) {
      this.command = (byte)command;
      this.decode = decode;
      this.replyData = (byte)replyData;
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         return o instanceof SettingRead$FiioGet
            && this.command == ((SettingRead$FiioGet)o).command
            && this.decode.equals(((SettingRead$FiioGet)o).decode)
            && this.replyData == ((SettingRead$FiioGet)o).replyData;
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      return java.lang.Integer.hashCode(this.replyData) + (this.decode.hashCode() + java.lang.Integer.hashCode(this.command) * 31) * 31;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("FiioGet(command=");
      builder.append(this.command);
      builder.append(", decode=");
      builder.append(this.decode);
      builder.append(", replyData=");
      builder.append(this.replyData);
      builder.append(')');
      return builder.toString();
   }
}
