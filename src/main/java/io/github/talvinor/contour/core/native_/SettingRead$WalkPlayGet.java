/*
 * Describes reading one WalkPlay setting by a 16-bit command and a decode function, with value
 * equality over both.
 */
package io.github.talvinor.contour.core.native_;

import kotlin.jvm.functions.Function1;

public final class SettingRead$WalkPlayGet implements SettingRead {
   public final short command;
   public final Function1 decode;

   public SettingRead$WalkPlayGet(int command, Function1 decode) {
      // Narrowed to a short, so values above 32767 wrap negative; 40000 becomes -25536.
      this.command = (short)command;
      this.decode = decode;
   }

   @Override
   public boolean equals(Object o) {
      if (this != o) {
         return o instanceof SettingRead$WalkPlayGet
            && this.command == ((SettingRead$WalkPlayGet)o).command
            && this.decode.equals(((SettingRead$WalkPlayGet)o).decode);
      } else {
         return true;
      }
   }

   @Override
   public int hashCode() {
      // Uses the narrowed command, so two commands that differ only above 16 bits hash and compare
      // alike.
      return this.decode.hashCode() + java.lang.Integer.hashCode(this.command) * 31;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("WalkPlayGet(command=");
      builder.append(this.command);
      builder.append(", decode=");
      builder.append(this.decode);
      builder.append(')');
      return builder.toString();
   }
}
