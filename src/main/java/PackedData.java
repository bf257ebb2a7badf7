/*
 * Loads a resource at the root into a small grid of ints and a payload of variable-length entries,
 * all parsed in the constructor. The header holds a 2-byte big-endian title length and the title,
 * then a byte with rows in the high nibble and columns in the low. Next come rows × cols
 * big-endian ints, one skipped byte, a flags byte and a 2-byte big-endian entry count. The rest is
 * payload.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class PackedData {
   int rows;
   int cols;
   int[][] data;
   byte[] payload;
   int flags;
   int entryCount;
   int[] entryOffsets;

   public PackedData() {
   }

   public PackedData(String name) {
      try {
         InputStream stream = PackedData.class.getResourceAsStream((new StringBuffer()).append("/").append(name).toString());
         // Read to the end: available() and one read may give less than the whole size.
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         for(int read; (read = stream.read(chunk)) > 0; ) {
            out.write(chunk, 0, read);
         }
         stream.close();
         byte[] bytes = out.toByteArray();
         int available = bytes.length;
         int nameLength = (bytes[0] & 255) << 8 | bytes[1] & 255;
         // header title, not kept
         new String(bytes, 2, nameLength, "UTF-8");
         int pos = 2 + nameLength;
         // One byte holds both sizes, so each is 0 to 15: 0x23 gives 2 rows and 3 columns.
         this.rows = (bytes[pos] & 240) >> 4;
         this.cols = bytes[pos] & 15;
         this.data = new int[this.rows][this.cols];

         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               int[] line = this.data[row];
               ++pos;
               int value = (bytes[pos] & 255) << 24;
               ++pos;
               value |= (bytes[pos] & 255) << 16;
               ++pos;
               value |= (bytes[pos] & 255) << 8;
               ++pos;
               line[col] = value | bytes[pos] & 255;
            }
         }

         // The first step leaves the last int read, the second skips one byte.
         ++pos;
         ++pos;
         this.flags = bytes[pos] & 255;
         ++pos;
         int high = (bytes[pos] & 255) << 8;
         ++pos;
         this.entryCount = high | bytes[pos] & 255;
         ++pos;
         this.payload = new byte[available - pos];
         System.arraycopy(bytes, pos, this.payload, 0, this.payload.length);
         int offset = 0;
         this.entryOffsets = new int[this.entryCount];
         // Each entry is a 3-byte head whose second and third bytes add to a unit count. Units are
         // 4 bytes, or 2 when flags is 0. A head of 0, 2, 1 with flags 0 makes a 9-byte entry.
         int unitSize = 4;
         if(this.flags == 0) {
            unitSize = 2;
         }

         for(int i = 0; i < this.entryCount; ++i) {
            this.entryOffsets[i] = offset;
            offset += (this.payload[offset + 1] + this.payload[offset + 2]) * unitSize + 3;
         }
      } catch (Exception e) {
         // Any failure is printed and leaves the fields as far as they were set.
         e.printStackTrace();
      }

   }
}
