/*
 * Marker for the ways to read a setting; FiioGet and WalkPlayGet implement it.
 */
package io.github.talvinor.contour.core.native_;

import kotlin.jvm.functions.Function1;

public interface SettingRead {
    /*
     * Describes reading one setting from a FiiO device: a command byte, a decode function and an
     * expected reply data byte, with equality and hash built from all three.
     */


    public static final class FiioGet implements SettingRead {
       public final byte command;
       public final Function1 decode;
       public final byte replyData;

       /**
        * Both ints are narrowed to bytes, keeping only their low 8 bits: 0x1A5 would be stored as
        * 0xA5, which prints as -91.
        */
       public FiioGet(int command, Function1 decode, int replyData) {
          this.command = (byte)command;
          this.decode = decode;
          this.replyData = (byte)replyData;
       }

       @Override
       public boolean equals(Object o) {
          if (this != o) {
             return o instanceof FiioGet
                && this.command == ((FiioGet)o).command
                && this.decode.equals(((FiioGet)o).decode)
                && this.replyData == ((FiioGet)o).replyData;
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

    /*
     * Describes reading one WalkPlay setting by a 16-bit command and a decode function, with value
     * equality over both.
     */


    public static final class WalkPlayGet implements SettingRead {
       public final short command;
       public final Function1 decode;

       public WalkPlayGet(int command, Function1 decode) {
          // Narrowed to a short, so values above 32767 wrap negative; 40000 becomes -25536.
          this.command = (short)command;
          this.decode = decode;
       }

       @Override
       public boolean equals(Object o) {
          if (this != o) {
             return o instanceof WalkPlayGet
                && this.command == ((WalkPlayGet)o).command
                && this.decode.equals(((WalkPlayGet)o).decode);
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
}
