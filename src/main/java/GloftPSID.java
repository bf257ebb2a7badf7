/*
 * Runs the MIDlet lifecycle and holds the game's static services: sound playback over five
 * channels, reading of resource packs, random numbers, a sine table and localized text. Sounds are
 * loaded from packs into slots, queued as per-channel commands by playSound and its helpers, and
 * carried out only when updateSound runs, which posts the player calls to taskQueue. Packs are
 * read as one forward-only stream whose byte position is tracked, so seekEntry can skip ahead or
 * reopen to go back; the read helpers and loadSound depend on openPack having set the entry table.
 * getText expands markers in text loaded by loadTextBlocks.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GloftPSID extends MIDlet {

   static GloftPSID instance;
   static GameCanvas canvas = null;
   static Display display = null;
   static TaskQueue taskQueue = new TaskQueue();
   /**
    * Scales every channel volume as a percentage; initSoundTables sets it to 100.
    */
   static int masterVolume;
   static int soundCount;
   /**
    * Sound bytes by slot; a null element is a free slot for loadSoundInternal.
    */
   private static byte[][] soundData;
   /**
    * Index into MIME_TYPES per slot, taken from the pack entry's type byte.
    */
   private static int[] soundTypes;
   /**
    * Maps a sound id, with all music stored under 21, to its slot in soundData.
    */
   private static Hashtable soundSlots;
   /**
    * Replaced by a five-element array in initSoundTables.
    */
   private static Player[] players = new Player[1];
   // pending command per channel: 1 prepare, 2 play, 3 stop, 4 pause, 5 resume
   private static int[] channelCommands;
   /**
    * Slot number, not sound id, that each channel plays.
    */
   private static int[] channelSounds;
   private static int[] channelPriorities;
   // channel state: 0 idle, 1 prepared, 2 playing, 3 paused
   private static int[] channelStates;
   private static int[] channelVolumes;
   private static int[] channelLoops;
   /**
    * Channel started last by startPlayer, or -1 after requestStop on it.
    */
   static int currentChannel = -1;
   static boolean soundEnabled = false;
   /**
    * Scratch space for skipBytes, made on first use.
    */
   private static byte[] skipBuffer;
   static InputStream packStream;
   static String packName;
   static int packEntryCount;
   /**
    * packOffsets[i] is entry i's start relative to the end of the header, with one extra element
    * so sizes can be taken as differences.
    */
   static int[] packOffsets;
   /**
    * Bytes of the pack header: 4 for the count plus 4 per entry.
    */
   private static int packHeaderSize;
   static int[] packEntrySizes;
   /**
    * Bytes consumed from packStream since it was opened; -1 after closePack.
    */
   private static int packPosition;
   /**
    * Type byte that precedes the entry last found by seekEntry.
    */
   static int entryType;
   static final String[] MIME_TYPES = {"?", "audio/x-wav", "audio/midi"};
   static Random random = new Random(System.currentTimeMillis());
   /**
    * 256 entries for one full turn; null until filled, and sin indexes it directly.
    */
   static int[] sinTable = null;
   static int textCount;
   /**
    * Number of strings in the main block; strings from the extra block follow it.
    */
   static int baseTextCount;
   public static byte[] textData;
   /**
    * textOffsets[i] to textOffsets[i + 1] bound string i in textData; element 0 stays 0.
    */
   public static int[] textOffsets;

   public GloftPSID() {
      instance = this;
   }

   /**
    * The first call builds the canvas and starts its thread; later calls, after a pause, show it
    * again and notify it.
    */
   public final void startApp() {
      if(display == null) {
         display = Display.getDisplay(this);
      }

      if(canvas == null) {
         canvas = new GameCanvas();
         display.setCurrent(canvas);
         (new Thread(canvas)).start();
      } else {
         // MicroEmulator answers a setCurrent of the canvas that is current with a late hideNotify.
         if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
         }
         canvas.showNotify();
      }

   }

   public final void pauseApp() {
      // Only posts stop commands; players stop when updateSound next runs.
      requestStopAll();
      canvas.hideNotify();
   }

   public final void destroyApp(boolean unconditional) {
      try {
         if(canvas != null) {
            requestStopAll();
         }

         this.notifyDestroyed();
      } catch (Exception e) {
         ;
      }
   }

   static void initSound() {
      initSoundTables(32);
   }

   static void loadSound(int id) {
      loadSoundInternal(id);
   }

   static void unloadSound(int id) {
      unloadSoundInternal(id);
   }

   static void playSoundOnce(int id) {
      playSound(id, 1);
   }

   /**
    * A zero loop count plays without end. Only channel 0 is used. stopSound first marks all
    * channels to stop and frees channel 0, which clears its stop command, so the play command
    * queued next is the one left on it.
    */
   static void playSound(int id, int loops) {
      if(soundEnabled) {
         stopSound();
         if(id < 0) {
            return;
         }

         // Ids 21 and above are music, loaded into the slot keyed 21.
         if(id >= 21) {
            loadSound(id);
            queueSound(0, 21, loops, 100, 0);
            return;
         }

         queueSound(0, id, loops, 100, 0);
      }

   }

   static void stopSound() {
      requestStopAll();
      freePlayer(0);
   }

   /**
    * Five channels with parallel state arrays, and count sound slots.
    */
   private static void initSoundTables(int count) {
      if(players != null) {
         players = null;
      }

      players = new Player[5];
      if(channelCommands != null) {
         channelCommands = null;
      }

      channelCommands = new int[5];
      if(channelSounds != null) {
         channelSounds = null;
      }

      channelSounds = new int[5];
      if(channelPriorities != null) {
         channelPriorities = null;
      }

      channelPriorities = new int[5];
      if(channelStates != null) {
         channelStates = null;
      }

      channelStates = new int[5];
      if(channelVolumes != null) {
         channelVolumes = null;
      }

      channelVolumes = new int[5];
      if(channelLoops != null) {
         channelLoops = null;
      }

      channelLoops = new int[5];
      soundCount = count;
      soundSlots = new Hashtable(soundCount);
      if(soundData != null) {
         soundData = null;
      }

      soundData = new byte[soundCount][];
      if(soundTypes != null) {
         soundTypes = null;
      }

      soundTypes = new int[soundCount];
      masterVolume = 100;
   }

   private static void loadSoundInternal(int id) {
      int slot = 0;
      if(id >= 0) {
         // Asking for the music already loaded does nothing.
         if(id == Archive.currentMusic) {
            return;
         }

         int entry = id;
         String pack = "";
         // Music ids pick a pack and an entry within it: 50 and up use "/26" at id - 50, 36 to 49
         // "/29" at id - 36, 22 to 35 "/28" at id - 22, and 21 "/27" at entry 21. Lower ids are
         // read from the pack already open.
         if(id >= 21) {
            if(Archive.currentMusic >= 0) {
               unloadSound(Archive.currentMusic);
            }

            if(id >= 50) {
               pack = "/26";
               entry = id - 50;
            } else if(id >= 36) {
               pack = "/29";
               entry = id - 36;
            } else if(id >= 22) {
               pack = "/28";
               entry = id - 22;
            } else {
               pack = "/27";
               entry = id - 0;
            }

            Archive.currentMusic = id;
            openPack(pack);
         }

         // find the first free slot
         for(; soundData[slot] != null; ++slot) {
            ;
         }

         soundData[slot] = readEntry(entry);
         // Only a pack opened here for music is closed; a pack the caller left open stays open.
         if(pack.length() > 0) {
            closePack();
         }

         // entryType was set by the seek inside readEntry.
         soundTypes[slot] = entryType;
         // Keyed by id, music under 21, as getSoundSlot and unloadSound look them up.
         soundSlots.put(new Integer(id >= 21 ? 21 : id), new Integer(slot));
      }
   }

   private static void unloadSoundInternal(int id) {
      // Any music id stops playback, clears Archive.currentMusic and frees the slot keyed 21; with
      // no music loaded it returns at once.
      if(id >= 21) {
         if(Archive.currentMusic < 0) {
            return;
         }

         stopSound();
         Archive.currentMusic = -1;
         id = 21;
      }

      if(id >= 0) {
         Integer key = new Integer(id);
         int slot = getSoundSlot(id);
         soundSlots.remove(key);
         soundData[slot] = null;
         System.gc();
      }

   }

   private static int getSoundSlot(int id) {
      Integer key = new Integer(id);
      Integer slot = (Integer)soundSlots.get(key);
      // An id with no loaded slot makes slot null, and intValue then throws NullPointerException.
      return slot.intValue();
   }

   private static void queueSound(int channel, int sound, int loops, int volume, int priority) {
      if(sound >= 0) {
         int slot = getSoundSlot(sound);
         // The channel can reuse its player only if it already holds this slot and is prepared
         // (state 1).
         boolean ready = channelSounds[channel] == slot && channelStates[channel] == 1;

         if(!ready) {
            // A playing channel is left alone when its stored priority is below the new one or it
            // already plays this slot.
            if(channelStates[channel] == 2 && (channelPriorities[channel] < priority || channelSounds[channel] == slot)) {
               return;
            }

            freePlayer(channel);
         }

         // Only records the request; updateSound posts it, and state 0 makes startPlayer prepare a
         // new player.
         channelCommands[channel] = 2;
         channelSounds[channel] = slot;
         channelPriorities[channel] = priority;
         channelLoops[channel] = loops;
         channelVolumes[channel] = volume;
         if(!ready) {
            channelStates[channel] = 0;
         }

      }
   }

   private static void requestStop(int channel) {
      if(channelCommands != null) {
         if(channel < channelCommands.length) {
            if(currentChannel == channel) {
               currentChannel = -1;
            }

            channelCommands[channel] = 3;
         }
      }
   }

   private static void preparePlayer(int channel) {
      try {
         int slot = channelSounds[channel];
         // The slot's type byte picks the MIME type: 1 for wav, 2 for MIDI.
         players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), MIME_TYPES[soundTypes[slot]]);
         if(players[channel] == null) {
            return;
         }

         // realize then prefetch acquire resources before start; state 1 is set only when both
         // succeed, and a failure leaves the state unchanged.
         players[channel].realize();
         players[channel].prefetch();
         channelStates[channel] = 1;
      } catch (Exception e) {
         ;
      }

   }

   private static void startPlayer(int channel) {
      try {
         int slot = channelSounds[channel];
         // A new player is made unless the channel is in state 1.
         if(channelSounds[channel] != slot || channelStates[channel] != 1) {
            preparePlayer(channel);
         }

         // A loop count of 0 becomes setLoopCount(-1), which in MMAPI loops without end; other
         // values pass through.
         if(channelLoops[channel] == 0) {
            players[channel].setLoopCount(-1);
         } else {
            players[channel].setLoopCount(channelLoops[channel]);
         }

         VolumeControl volume = (VolumeControl)((Controllable)players[channel]).getControl("VolumeControl");
         // MicroEmulator's wav player has no volume control, and its sound then plays at full level.
         if(volume != null) {
            // The level is the channel's volume scaled by masterVolume as a percentage: 50 at
            // master 80 gives 40.
            volume.setLevel(channelVolumes[channel] * masterVolume / 100);
         }
         players[channel].start();
         currentChannel = channel;
         channelStates[channel] = 2;
      } catch (Exception e) {
         ;
      }

   }

   static void stopPlayer(int channel) {
      if(players[channel] != null) {
         try {
            players[channel].stop();
         } catch (Exception e) {
            ;
         }

         // A stopped player keeps its resources, so the channel goes back to prepared rather than
         // idle.
         channelStates[channel] = 1;
      }
   }

   static void pausePlayer(int channel) {
      try {
         players[channel].stop();
      } catch (Exception e) {
         ;
      }

      // Marked paused even if stop threw.
      channelStates[channel] = 3;
   }

   static void resumePlayer(int channel) {
      try {
         players[channel].start();
         channelStates[channel] = 2;
      } catch (Exception e) {
         ;
      }

   }

   static void updateSound() {
      if(channelCommands != null) {
         for(int i = 0; i < 5; ++i) {
            // Each channel has its own try, so a failure on one does not skip the rest.
            try {
               final int channel = i;
               // 300 is Player.PREFETCHED, the state a player returns to once playback ends or it
               // is stopped, so the channel counts as prepared again and isPlaying turns false.
               if(players[channel] != null && players[channel].getState() == 300) {
                  channelStates[channel] = 1;
               }

               // Prepare runs at once; play, stop, pause and resume are posted to taskQueue with
               // the channel copied into the task. The command is cleared once dispatched.
               if(channelCommands[channel] != 0) {
                  switch(channelCommands[channel]) {
                  case 1:
                     preparePlayer(channel);
                     break;
                  case 2:
                     taskQueue.post(new Task() {
                        private final int channelIndex = channel;

                        public final void run() {
                           GloftPSID.playChannel(channelIndex);
                        }
                     });
                     break;
                  case 3:
                     taskQueue.post(new Task() {
                        private final int channelIndex = channel;

                        public final void run() {
                           GloftPSID.stopPlayer(channelIndex);
                        }
                     });
                     break;
                  case 4:
                     taskQueue.post(new Task() {
                        private final int channelIndex = channel;

                        public final void run() {
                           GloftPSID.pausePlayer(channelIndex);
                        }
                     });
                     break;
                  case 5:
                     taskQueue.post(new Task() {
                        private final int channelIndex = channel;

                        public final void run() {
                           GloftPSID.resumePlayer(channelIndex);
                        }
                     });
                     break;
                  default:
                     break;
                  }

                  channelCommands[channel] = 0;
               }
            } catch (Exception e) {
               ;
            }
         }

      }
   }

   static boolean isPlaying(int channel) {
      return channelStates[channel] == 2;
   }

   /**
    * Resets the channel to idle with no pending command, even when it had no player.
    */
   static void freePlayer(int channel) {
      try {
         if(players[channel] != null) {
            // stopPlayer catches the failing stop of a player that has ended (MicroEmulator's MIDI
            // player closes its sequencer then), so the player is still released.
            stopPlayer(channel);
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
            System.gc();
         }

         channelStates[channel] = 0;
         channelCommands[channel] = 0;
      } catch (Exception e) {
         ;
      }

   }

   static void requestStopAll() {
      for(int channel = 0; channel < 5; ++channel) {
         requestStop(channel);
      }

   }

   /**
    * Array entries share a layout after the type byte seekEntry reads: one more byte, skipped
    * here, then a little-endian int count and the data. In the nested forms each inner array
    * carries its own int length, and a length of 0 leaves that element null.
    */
   static final short[][] readShortArrays(int id) {
      seekEntry(id);
      readUnsignedByte();
      int count = readInt();
      short[][] result = new short[count][];

      for(int i = 0; i < count; ++i) {
         int length;
         if((length = readInt()) != 0) {
            result[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               // Two bytes little-endian, cast to short, so values above 32767 come out negative.
               result[i][j] = (short)readUnsignedShort();
            }
         }
      }

      return result;
   }

   static final short[] readShortArray(int id) {
      seekEntry(id);
      readUnsignedByte();
      int count = readInt();
      short[] result = new short[count];

      for(int i = 0; i < count; ++i) {
         result[i] = (short)readUnsignedShort();
      }

      return result;
   }

   static final byte[] readByteArray(int id) {
      seekEntry(id);
      readUnsignedByte();
      int count = readInt();
      byte[] result = new byte[count];

      for(int i = 0; i < count; ++i) {
         result[i] = (byte)readUnsignedByte();
      }

      return result;
   }

   static final byte[][] readByteArrays(int id) {
      seekEntry(id);
      readUnsignedByte();
      int count = readInt();
      byte[][] result = new byte[count][];

      for(int i = 0; i < count; ++i) {
         int length;
         if((length = readInt()) != 0) {
            result[i] = new byte[length];

            for(int j = 0; j < length; ++j) {
               result[i][j] = (byte)readUnsignedByte();
            }
         }
      }

      return result;
   }

   static final int[] readIntArray(int id) {
      return readIntArrayOfSize(id, 0);
   }

   static final int[] readIntArrayOfSize(int id, int count) {
      seekEntry(id);
      // A positive count means the entry holds bare ints with no skipped byte or count; 0 or less
      // reads the count from the entry.
      if(count <= 0) {
         readUnsignedByte();
         count = readInt();
      }

      int[] result = new int[count];

      for(int i = 0; i < count; ++i) {
         result[i] = readInt();
      }

      return result;
   }

   static boolean openPack(String name) {
      // Compares references; string literals such as "/26" are the same object each time, so
      // asking again for the open literal does nothing.
      if(name == packName) {
         return true;
      } else {
         if(packStream != null) {
            closePack();
         }

         packName = name;

         try {
            packStream = openResource(name);
         } catch (Exception e) {
            ;
         }

         packPosition = 0;
         packEntryCount = readInt();
         packHeaderSize = 4;
         if(packOffsets != null) {
            packOffsets = null;
         }

         packOffsets = new int[packEntryCount + 1];
         if(packEntrySizes != null) {
            packEntrySizes = null;
         }

         packEntrySizes = new int[packEntryCount];
         // The header is a little-endian int count, then count end offsets. Entry i spans
         // packOffsets[i] to packOffsets[i + 1] and begins with a type byte, hence the -1. With
         // offsets 10 and 25 for two entries, the header is 12 bytes and entry 1 starts at byte 22
         // with 14 data bytes.
         packOffsets[0] = 0;

         for(int i = 0; i < packEntryCount; ++i) {
            packOffsets[i + 1] = readInt();
            packHeaderSize += 4;
            packEntrySizes[i] = packOffsets[i + 1] - packOffsets[i] - 1;
         }

         return true;
      }
   }

   static int seekEntry(int index) {
      int target = packOffsets[index] + packHeaderSize;
      // When already at the entry, only the type byte is read. Either way the stream ends just
      // past that byte, at the entry's data, and the return is the entry's data size.
      if(packPosition == target) {
         entryType = readUnsignedByte();
         return packEntrySizes[index];
      } else {
         if(packPosition > target) {
            // reopen the stream to move backwards
            if(packStream != null) {
               try {
                  packStream.close();
               } catch (Exception e) {
                  ;
               }
            }

            packStream = openResource(packName);
            packPosition = 0;
         } else {
            // Moving forward skips just the gap from the current position.
            target -= packPosition;
         }

         skipBytes(target);
         entryType = readUnsignedByte();
         return packEntrySizes[index];
      }
   }

   static void skipBytes(int count) {
      try {
         if(skipBuffer == null) {
            skipBuffer = new byte[256];
         }

         // The stream is read and discarded in chunks of up to 256: skipping 600 reads 256, 256,
         // then 88.
         for(; count > 256; count -= 256) {
            readIntoRange(skipBuffer, 0, 256);
         }

         if(count > 0) {
            readIntoRange(skipBuffer, 0, count);
         }
      } catch (Exception e) {
         ;
      }

   }

   static void closePack() {
      try {
         if(packName != null) {
            packName = null;
         }

         if(packStream != null) {
            packStream.close();
            packStream = null;
         }

         packPosition = -1;
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   static int readUnsignedByte() {
      int value = 0;

      try {
         // At end of stream read gives -1, which the mask turns into 255, and the position still
         // advances; an exception returns 0 without advancing.
         value = packStream.read();
         ++packPosition;
      } catch (Exception e) {
         ;
      }

      return value & 255;
   }

   static int readInto(byte[] buffer) {
      return readIntoRange(buffer, 0, buffer.length);
   }

   // Reads in full, as one read may return fewer bytes than asked.
   static int readIntoRange(byte[] buffer, int offset, int length) {
      int read = 0;

      try {
         (new DataInputStream(packStream)).readFully(buffer, offset, length);
         // On failure the result is 0 and packPosition is not advanced.
         read = length;
         packPosition += read;
      } catch (Exception e) {
         ;
      }

      return read;
   }

   /**
    * Returns null for an index outside the pack. Otherwise it returns an array of the entry's
    * size, read in full.
    */
   static byte[] readEntry(int index) {
      byte[] data = null;

      try {
         if(index < 0 || index >= packEntryCount) {
            return null;
         }

         seekEntry(index);
         data = new byte[packEntrySizes[index]];
         readInto(data);
      } catch (Exception e) {
         ;
      }

      return data;
   }

   static int readUnsignedShort() {
      return readUnsignedByte() | readUnsignedByte() << 8;
   }

   private static int readInt() {
      // Little-endian: bytes 1, 2, 0, 0 read as 513.
      return readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24;
   }

   static int randomRange(int min, int max) {
      if(max != min) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         // For max above min the result lies in [min, max): min 3, max 7 and a draw of 10 give 3 +
         // 10 % 4 = 5. Equal bounds return max.
         return min + value % (max - min);
      }

      return max;
   }

   // fills values with distinct random numbers
   static void randomUniqueValues(int min, int max, int[] values) {
      int limit = max;

      // Draws come from shrinking ranges, max - min wide for the first and one narrower each time.
      // The second pass then shifts each later value up for each earlier value that is less or
      // equal. With min 0, max 5 and three draws of 0, the values become 0, 1, 2.
      for(int i = 0; i < values.length; ++i) {
         int current = limit;
         limit = current - 1;
         values[i] = randomRange(min, current);
      }

      for(int i = values.length - 1; i > 0; --i) {
         for(int j = i - 1; j >= 0; --j) {
            if(values[j] <= values[i]) {
               ++values[i];
            }
         }
      }

   }

   static int cos(int angle) {
      // A quarter turn is 64 of the 256 steps, so cos(angle) = sin(64 - angle); the & 255 in sin
      // wraps negatives and angles past a turn.
      return sin(64 - angle);
   }

   static int sin(int angle) {
      return sinTable[angle & 255];
   }

   // integer square root, bit by bit
   static int isqrt(long value) {
      // Sets result bits from 2^15 down. trial equals (root + bit)^2 - root^2, so a bit is kept
      // when it still fits. The root is at most 65535, so inputs below 2^32 give the floor root.
      // For 10, bits 2 and 1 are kept, giving 3.
      long root = 0L;
      long bit = 32768L;
      long shift = 15L;

      do {
         long currentShift = shift;
         shift = currentShift - 1L;
         long trial;
         if(value >= (trial = ((root << 1) + bit) << (int)currentShift)) {
            root += bit;
            value -= trial;
         }
      } while((bit >>= 1) > 0L);

      return (int)root;
   }

   static void loadTextBlock(String name, int block) {
      loadTextBlocks(name, block, -1);
   }

   static void loadTextBlocks(String name, int block, int extraBlock) {
      // Entry 0 is a list of per-block string counts starting with block 1; the loop reads up to
      // the higher block and sums the counts of the two chosen blocks.
      String pack = GameCanvas.textPackPath;
      textCount = 0;
      textOffsets = null;
      textData = null;
      openPack(pack);
      seekEntry(0);
      int last = extraBlock < 0 ? block : Math.max(block, extraBlock);

      for(int i = 1; i <= last; ++i) {
         int count = readInt();
         if(i == block || i == extraBlock) {
            textCount += count;
         }
      }

      seekEntry(block);
      // Each block entry starts with its count, then that many end offsets, then the string bytes.
      baseTextCount = readInt();
      if(textOffsets != null) {
         textOffsets = null;
      }

      textOffsets = new int[textCount + 1];

      for(int i = 1; i < baseTextCount + 1; ++i) {
         textOffsets[i] = readInt();
      }

      int size = textOffsets[baseTextCount];
      if(extraBlock >= 0) {
         // The extra block's string bytes are its entry size less its header of 4 bytes for the
         // count and 4 per offset: (extra count + 1) << 2.
         size += packEntrySizes[extraBlock] - (textCount - baseTextCount + 1 << 2);
      }

      if(textData != null) {
         textData = null;
      }

      textData = new byte[size];
      readIntoRange(textData, 0, textOffsets[baseTextCount]);
      if(extraBlock >= 0) {
         seekEntry(extraBlock);
         readInt();

         for(int i = baseTextCount + 1; i < textCount + 1; ++i) {
            // Extra offsets are rebased after the main block's bytes, so both blocks' strings
            // index one textData array.
            textOffsets[i] = textOffsets[baseTextCount] + readInt();
         }

         readIntoRange(textData, textOffsets[baseTextCount], textOffsets[textCount] - textOffsets[baseTextCount]);
      }

      closePack();
   }

   static String getExtraText(int index) {
      return getText(baseTextCount + index);
   }

   static String getText(int index) {
      try {
         int length;
         if((length = textOffsets[index + 1] - textOffsets[index]) == 0) {
            return "";
         }

         int start = textOffsets[index];
         // This leaves room for 256 extra bytes of inserted names and labels. If more is inserted,
         // arraycopy throws and the method returns null.
         byte[] out = new byte[length + 256];
         int outPos = 0;
         int playerGenderSection = -1;
         int characterGenderSection = -1;
         int playerGender = -1;
         int characterGender = -1;
         if(GameCanvas.actors != null) {
            if(GameCanvas.actors[0] != null) {
               playerGender = GameCanvas.playerGender;
            }

            if(Archive.currentCharacter > 0 && GameCanvas.actors[Archive.currentCharacter] != null) {
               characterGender = GameCanvas.actors[Archive.currentCharacter].stats[0];
            }
         }

         for(int i = 0; i < length; ++i) {
            byte[] insert = null;
            int pos = start + i;
            // two-byte markers open and close text sections shown only for one variant
            if(textData[pos] == -62) {
               // The first marker of a pair opens a section for variant 0 or 1; the next marker of
               // the same pair closes it, setting it back to -1.
               if(textData[pos + 1] == -67) {
                  ++i;
                  playerGenderSection = playerGenderSection >= 0 ? -1 : 0;
                  continue;
               }

               if(textData[pos + 1] == -68) {
                  ++i;
                  playerGenderSection = playerGenderSection >= 0 ? -1 : 1;
                  continue;
               }

               if(textData[pos + 1] == -93) {
                  ++i;
                  characterGenderSection = characterGenderSection >= 0 ? -1 : 0;
                  continue;
               }

               if(textData[pos + 1] == -94) {
                  ++i;
                  characterGenderSection = characterGenderSection >= 0 ? -1 : 1;
                  continue;
               }
            }

            // Bytes are kept only when each open section matches the gender read above; with no
            // actors both genders stay -1, so text inside any section is dropped.
            if((playerGenderSection < 0 || playerGenderSection == playerGender) && (characterGenderSection < 0 || characterGenderSection == characterGender)) {
               // Byte 124 becomes 10 and byte 96 becomes 9. Byte 125 inserts the player name, and
               // is skipped when there is none. Byte 126 inserts gameTime / 1000 * 60 formatted by
               // Archive.formatTime.
               if(textData[pos] == 124) {
                  out[outPos++] = 10;
               } else if(textData[pos] == 96) {
                  out[outPos++] = 9;
               } else if(textData[pos] == 125) {
                  if(GameCanvas.playerName == null) {
                     continue;
                  }

                  insert = GameCanvas.playerName.getBytes();
               } else if(textData[pos] == 126) {
                  insert = Archive.formatTime(Archive.gameTime / 1000L * 60L, true).getBytes();
               } else if(textData[pos] == 91) {
                  ++i;
                  // The digit after byte 91 picks GameCanvas.labels at twice its value, so 1
                  // reads labels[2]. A null argument inserts nothing.
                  int argIndex = textData[pos + 1] - 48 << 1;
                  if(GameCanvas.labels[argIndex] != null) {
                     insert = GameCanvas.labels[argIndex].getBytes();
                  }
               } else {
                  out[outPos++] = textData[pos];
               }

               if(insert != null) {
                  System.arraycopy(insert, 0, out, outPos, insert.length);
                  outPos += insert.length;
               }
            }
         }

         // Any other failure, such as an index past textOffsets, also returns null.
         return new String(out, 0, outPos, "UTF-8");
      } catch (Exception e) {
         return null;
      }
   }

   private static InputStream openResource(String name) {
      return GloftPSID.class.getResourceAsStream(name);
   }

   static void playChannel(int channel) {
      startPlayer(channel);
   }
}
