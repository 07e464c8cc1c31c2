/*
 * Assembles a byte script in a fixed 480-byte buffer, where each append writes one frame that
 * opens with a three-byte slot header, stores a per-slot value in slots, and then writes a body
 * specific to that frame. The state that every append shares is position, slotIndex, commandCount
 * and the two fixup tables. addCondition ends with a length byte that applyFixups fills in later,
 * once commandCount reaches a target. The forward length is only right if commands are appended in
 * script order. Byte 0 is set to 0 by the constructor and is not written again here.
 */
package com.bralevo.lib;

class CommandBuilder {
   /**
    * Next free index in buffer, which is 1 after construction. It is never checked against the
    * 480-byte capacity, so overrunning it throws ArrayIndexOutOfBoundsException.
    */
   protected int position;
   protected byte[] buffer;
   /**
    * Index written into each slot header and used as the key into slots. It starts at 1 and grows
    * by one per header, so the 70-entry slots array allows 69 headers.
    */
   private byte slotIndex;
   private byte[] header;
   protected int[] slots;
   /**
    * Counts addCommand and addStep calls only. setAid and addCondition leave it alone, and fixups
    * are keyed to its value.
    */
   private byte commandCount;
   /**
    * Entries at the same index of fixupOffsets and fixupCommandIds pair a buffer offset with the
    * commandCount at which to patch it. Entries are never removed, so at most 60 addCondition
    * calls fit.
    */
   private int pendingFixups;
   private int[] fixupOffsets;
   private int[] fixupCommandIds;
   /**
    * When true, addCommand with hex strings and addCondition write nothing. addStep and setAid do
    * not read this flag.
    */
   protected boolean disabled;
   private SDAPDUConnection connection;

   /**
    * Neither boolean parameter is read.
    */
   CommandBuilder(SDAPDUConnection connection, boolean ignoredFlag, boolean ignoredOption) {
      this.position = 0;
      this.buffer = new byte[480];
      this.slotIndex = 1;
      // These four bytes precede every setAid payload and count toward that frame's length
      // byte.
      this.header = new byte[]{0, -92, 4, 0};
      this.slots = new int[70];
      this.commandCount = 0;
      this.pendingFixups = 0;
      this.fixupOffsets = new int[60];
      this.fixupCommandIds = new int[60];
      this.disabled = false;
      // Reserves buffer[0] as 0, so the first frame starts at index 1.
      this.buffer[this.position++] = 0;
      this.connection = connection;
   }

   /**
    * Appends a frame with slot value 4. For 7 data bytes the length byte is 4 + 7 + 1 = 12, and
    * the frame spans 3 + 3 + 12 = 18 bytes. It does not advance commandCount, so applyFixups here
    * re-patches any entry aimed at the current count with the current, larger distance.
    */
   final void setAid(byte[] data) {
      if(this.pendingFixups > 0) {
         this.applyFixups();
      }

      this.appendSlotHeader(4);
      this.buffer[this.position++] = 0;
      this.buffer[this.position++] = 19;
      this.buffer[this.position++] = (byte)(this.header.length + data.length + 1);

      for(int i = 0; i < this.header.length; ++i) {
         this.buffer[this.position++] = this.header[i];
      }

      // The cast keeps only the low eight bits, so data longer than 127 bytes gives a negative
      // length byte.
      this.buffer[this.position++] = (byte)data.length;

      for(int i = 0; i < data.length; ++i) {
         this.buffer[this.position++] = data[i];
      }

   }

   void syncFromConnection() {
   }

   /**
    * Returns the length bytes of source that start at offset; callers pass a record's unsigned
    * length byte plus its six-byte header.
    */
   protected static byte[] copyBytes(byte[] source, int offset, int length) {
      byte[] result = new byte[length];

      for(int i = 0; i < length; ++i) {
         result[i] = source[offset + i];
      }

      return result;
   }

   /**
    * commandType is not read, and the frame always carries slot value 13. Only element 0 of each
    * parsed hex string is used. The 6 counts the five header bytes plus the trailing 0, so the
    * whole frame is 12 bytes.
    */
   public void addCommand(int commandType, String cla, String ins, String p1, String p2, String p3) {
      if(!this.disabled) {
         ++this.commandCount;
         // Fixups run before this frame is written, so a patched length ends exactly where this
         // command begins.
         if(this.pendingFixups > 0) {
            this.applyFixups();
         }

         this.appendSlotFetch(13);
         byte claByte = AsciiUtils.hexStringToByteArray(cla)[0];
         byte insByte = AsciiUtils.hexStringToByteArray(ins)[0];
         byte p1Byte = AsciiUtils.hexStringToByteArray(p1)[0];
         byte p2Byte = AsciiUtils.hexStringToByteArray(p2)[0];
         byte p3Byte = AsciiUtils.hexStringToByteArray(p3)[0];
         this.buffer[this.position++] = 7;
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 6;
         this.buffer[this.position++] = claByte;
         this.buffer[this.position++] = insByte;
         this.buffer[this.position++] = p1Byte;
         this.buffer[this.position++] = p2Byte;
         this.buffer[this.position++] = p3Byte;
         this.buffer[this.position++] = 0;
      }

   }

   /**
    * Passes null data, so only types that never read data (1, 2, 3, 7, 8, 9 and unknown types)
    * work here; the rest throw NullPointerException.
    */
   public void addCommand(int commandType, int slotValue) {
      this.addStep(commandType, null, slotValue);
   }

   /**
    * Increments commandCount before applyFixups, so a fixup registered for count N is patched as
    * the Nth command starts. Types 1, 2, 3, 5, 7, 8 and 9 use appendSlotHeader, while 10, 11, 12,
    * 14 and 15 use appendSlotFetch. Any other type writes nothing but still advances the count and
    * applies fixups.
    */
   final void addStep(int commandType, byte[] data, int slotValue) {
      ++this.commandCount;
      if(this.pendingFixups > 0) {
         this.applyFixups();
      }

      switch(commandType) {
      case 1:
         this.appendSlotHeader(slotValue);
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 19;
         this.buffer[this.position++] = 5;
         this.buffer[this.position++] = -128;
         this.buffer[this.position++] = -54;
         this.buffer[this.position++] = -97;
         this.buffer[this.position++] = 80;
         this.buffer[this.position++] = 0;
         break;
      case 2:
         this.appendSlotHeader(slotValue);
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 19;
         this.buffer[this.position++] = 5;
         this.buffer[this.position++] = -128;
         this.buffer[this.position++] = -54;
         this.buffer[this.position++] = -97;
         this.buffer[this.position++] = 77;
         this.buffer[this.position++] = 0;
         break;
      case 3:
         this.appendSlotHeader(slotValue);
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 19;
         this.buffer[this.position++] = 5;
         this.buffer[this.position++] = -128;
         this.buffer[this.position++] = -78;
         this.buffer[this.position++] = 1;
         this.buffer[this.position++] = -92;
         this.buffer[this.position++] = 0;
         break;
      case 5:
         this.appendSlotHeader(slotValue);
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 19;
         // Types 5, 11, 14 and 15 write data.length as the length byte and then copy data
         // unchanged.
         this.buffer[this.position++] = (byte)data.length;

         for(int i = 0; i < data.length; ++i) {
            this.buffer[this.position++] = data[i];
         }
         break;
      case 7:
         this.appendSlotHeader(slotValue);
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 17;
         this.buffer[this.position++] = 0;
         break;
      case 8:
         this.appendSlotHeader(slotValue);
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = -1;
         this.buffer[this.position++] = 0;
         break;
      case 9:
         this.appendSlotHeader(slotValue);
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 19;
         this.buffer[this.position++] = 9;
         this.buffer[this.position++] = -128;
         this.buffer[this.position++] = -38;
         this.buffer[this.position++] = -97;
         this.buffer[this.position++] = 80;
         this.buffer[this.position++] = 4;
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 0;
         break;
      case 10:
         this.appendSlotFetch(slotValue);
         this.buffer[this.position++] = 0;
         // Types 10 and 12 read only data[0], so data must have at least one element.
         this.buffer[this.position++] = data[0];
         this.buffer[this.position++] = 0;
         break;
      case 11:
         this.appendSlotFetch(slotValue);
         this.buffer[this.position++] = 5;
         this.buffer[this.position++] = 20;
         this.buffer[this.position++] = (byte)data.length;

         for(int i = 0; i < data.length; ++i) {
            this.buffer[this.position++] = data[i];
         }
         break;
      case 12:
         this.appendSlotFetch(slotValue);
         this.buffer[this.position++] = 6;
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 1;
         this.buffer[this.position++] = data[0];
         break;
      case 14:
         this.appendSlotFetch(slotValue);
         this.buffer[this.position++] = 8;
         this.buffer[this.position++] = 20;
         this.buffer[this.position++] = (byte)data.length;

         for(int i = 0; i < data.length; ++i) {
            this.buffer[this.position++] = data[i];
         }
         break;
      case 15:
         this.appendSlotFetch(slotValue);
         this.buffer[this.position++] = 8;
         this.buffer[this.position++] = 19;
         this.buffer[this.position++] = (byte)data.length;

         for(int i = 0; i < data.length; ++i) {
            this.buffer[this.position++] = data[i];
         }
         break;
      default:
         break;
      }

   }

   // Patches the length bytes registered for the command that has just been reached.
   private void applyFixups() {
      for(int i = 0; i < this.pendingFixups; ++i) {
         if(this.fixupCommandIds[i] == this.commandCount) {
            // Example: a fixup byte at offset 100 with position 112 when its target command
            // arrives stores 12. Distances above 127 wrap negative through the cast.
            this.buffer[this.fixupOffsets[i]] = (byte)(this.position - this.fixupOffsets[i]);
         }
      }

   }

   /**
    * Writes -91, the current slotIndex and then 0, and stores slotValue under that index.
    * appendSlotFetch differs only in writing -16 as the third byte. appendSlotZero writes the same
    * bytes as appendSlotFetch but stores 0 and ignores its argument.
    */
   private void appendSlotHeader(int slotValue) {
      this.buffer[this.position++] = -91;
      this.slots[this.slotIndex] = slotValue;
      this.buffer[this.position++] = this.slotIndex++;
      this.buffer[this.position++] = 0;
   }

   private void appendSlotZero(int ignored) {
      this.buffer[this.position++] = -91;
      this.slots[this.slotIndex] = 0;
      this.buffer[this.position++] = this.slotIndex++;
      this.buffer[this.position++] = -16;
   }

   private void appendSlotFetch(int slotValue) {
      this.buffer[this.position++] = -91;
      this.slots[this.slotIndex] = slotValue;
      this.buffer[this.position++] = this.slotIndex++;
      this.buffer[this.position++] = -16;
   }

   /**
    * Writes a match frame with up to four pattern bytes, then a second frame whose last byte is a
    * length placeholder. That byte is patched when commandCount reaches commandOffset plus the
    * current commandCount. With commandCount 2 and commandOffset 1, it is filled as the third
    * command begins. Of the parameters, only responseName and commandOffset are read.
    */
   final void addCondition(int option, String responseName, int extraOption, int extraValue, byte mode, byte commandOffset, byte extraMode) {
      if(!this.disabled) {
         // A responseName identical (==) to one of the four literals selects the listed pattern;
         // any other string is parsed as the pattern itself.
         String pattern = responseName == "sVMPA" ? "61*"
               : responseName == "Log" ? "6C*"
               : responseName == "CDI" ? "6C*"
               : responseName == "Transaction" ? "61*" : responseName;

         this.appendSlotZero(0);
         this.buffer[this.position++] = 2;
         this.buffer[this.position++] = -1;
         // Room for four bytes only; a pattern that produces more throws
         // ArrayIndexOutOfBoundsException.
         byte[] patternBytes = new byte[4];
         byte count = 0;

         // '*' gives 0x00, "00" gives FF 00, "FF" gives FF FF, any other hex pair gives its byte value
         for(int i = 0; i < pattern.length(); ++i) {
            char ch;
            if((ch = pattern.charAt(i)) != ' ') {
               if(ch == '*') {
                  patternBytes[count++] = 0;
               } else if(i + 1 < pattern.length()) {
                  if(ch == '0' && pattern.charAt(i + 1) == '0') {
                     patternBytes[count++] = -1;
                     patternBytes[count++] = 0;
                     ++i;
                  } else if(ch != 'F' && ch != 'f' || pattern.charAt(i + 1) != 'F' && pattern.charAt(i + 1) != 'f') {
                     // Example: for "61*", the pair '6','1' gives 6 * 16 + 1 = 97, and '*' then
                     // adds 0, so count is 2 and the bytes written are 2, 97, 0.
                     patternBytes[count++] = (byte)((Character.digit(pattern.charAt(i), 16) << 4) + Character.digit(pattern.charAt(i + 1), 16));
                     ++i;
                  } else {
                     patternBytes[count++] = -1;
                     patternBytes[count++] = -1;
                     ++i;
                  }
               }
            }
         }

         // The count byte comes before the pattern bytes so the frame states how many follow.
         this.buffer[this.position++] = count;

         for(int i = 0; i < count; ++i) {
            this.buffer[this.position++] = patternBytes[i];
         }

         this.appendSlotZero(0);
         this.buffer[this.position++] = 1;
         this.buffer[this.position++] = 0;
         this.buffer[this.position++] = 1;
         // The offset is recorded before the placeholder 1 is written, so applyFixups measures
         // from this byte.
         this.fixupOffsets[this.pendingFixups] = this.position;
         this.fixupCommandIds[this.pendingFixups++] = commandOffset + this.commandCount;
         this.buffer[this.position++] = 1;
      }

   }
}
