/*
 * Builds binary pack files from a source tree at build time. main turns every all-digit folder
 * into a list of entries through readFolder, which sends each file by its extension to entry and
 * on to one encoder, then writePack lays the list out. If the source has a text folder, it also
 * yields packs 3 to 6 through textPack and readText. In each of those packs, per-pack subfolder
 * lines override the shared ones. The encoders share little-endian (le) and big-endian (be)
 * writers and a number parser that drops # comments.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build-time pack writer: java src/build/PackWriter.java src/main/packs target/classes.
 * Source layout and kinds: src/main/packs/README.md.
 */
public class PackWriter {

	public static void main(String[] args) throws IOException {
		Path src = Paths.get(args[0]), out = Paths.get(args[1]);
		Files.createDirectories(out);
		int packs = 0;
		try (DirectoryStream<Path> dirs = Files.newDirectoryStream(src)) {
			for (Path dir : dirs) {
				String name = dir.getFileName().toString();
				// Only directories named all in digits become packs, and the folder name becomes
				// the output file name, so folder 16 writes out/16.
				if (Files.isDirectory(dir) && name.matches("\\d+")) {
					writePack(out.resolve(name), readFolder(dir));
					packs++;
				}
			}
		}
		Path text = src.resolve("text");
		if (Files.isDirectory(text)) {
			// The text packs are written after the folder packs, so they take the place of any
			// folder pack numbered 3 to 6.
			for (int pack = 3; pack <= 6; pack++, packs++) {
				writePack(out.resolve("" + pack), textPack(text, pack));
			}
		}
		System.out.println("PackWriter: " + packs + " packs written to " + out);
	}

	/** One entry: type byte and payload. */
	record Entry(int type, byte[] data) {}

	/**
	 * Fills index gaps: type 0 with no payload, so each gap costs one byte of data.
	 */
	static final Entry EMPTY = new Entry(0, new byte[0]);

	static List<Entry> readFolder(Path dir) throws IOException {
		TreeMap<Integer, Entry> entries = new TreeMap<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
			for (Path f : files) {
				String n = f.getFileName().toString();
				int dot = n.indexOf('.');
				// Only names like 5.kind or 2-4.kind count. The kind is everything after the first
				// dot, so README.md is skipped.
				if (dot < 1 || !n.substring(0, dot).matches("\\d+(-\\d+)?")) continue;
				String[] range = n.substring(0, dot).split("-");
				int first = Integer.parseInt(range[0]), last = Integer.parseInt(range[range.length - 1]);
				Entry e;
				try {
					// Parser failures are rethrown as IOException carrying the offending file's
					// path.
					e = entry(n.substring(dot + 1), f);
				} catch (RuntimeException x) {
					throw new IOException(f + ": " + x, x);
				}
				// A range file puts the same entry at each index, so 2-4.bin fills 2, 3 and 4. Two
				// files reaching one index throw.
				for (int index = first; index <= last; index++)
					if (entries.put(index, e) != null) throw new IOException(f + ": two files for entry " + index);
			}
		}
		List<Entry> list = new ArrayList<>();
		// The list runs up to the highest index. With files 0 and 3 it has four entries, and 1 and
		// 2 are EMPTY.
		int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
		for (int i = 0; i < count; i++) list.add(entries.getOrDefault(i, EMPTY));
		return list;
	}

	static void writePack(Path file, List<Entry> entries) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Layout: u32 count, then one u32 cumulative end offset per entry, measured from the start
		// of the data, then per entry its type byte and payload. Payloads of 3 and 0 bytes give
		// ends 4 and 5.
		le(b, entries.size(), 4);
		int end = 0;
		for (Entry e : entries) le(b, end += 1 + e.data.length, 4);
		for (Entry e : entries) {
			b.write(e.type);
			b.write(e.data);
		}
		Files.write(file, b.toByteArray());
	}

	static Entry entry(String kind, Path f) throws IOException {
		// Raw files are copied byte for byte. Every other kind is parsed as UTF-8 text.
		if (kind.equals("raw")) return new Entry(0, Files.readAllBytes(f));
		String s = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
		switch (kind) {
		case "bin": return new Entry(0, bin(s));
		case "bytes": return new Entry(0, array(nums(s), 1, true));
		case "shorts": return new Entry(0, array(nums(s), 2, true));
		case "ints": return new Entry(0, array(nums(s), 4, true));
		case "intsn": return new Entry(0, array(nums(s), 4, false));
		case "byterows": return new Entry(0, rows(s, 1));
		case "shortrows": return new Entry(0, rows(s, 2));
		case "png": return new Entry(0, png(s));
		case "plte": {
			byte[] c = chunk("PLTE", palette(colours(s)));
			// Dropping the first 8 bytes of the chunk (length and type) leaves the RGB triples
			// followed by their 4-byte CRC.
			return new Entry(0, Arrays.copyOfRange(c, 8, c.length));
		}
		case "sprite": return new Entry(0, sprite(s));
		// Only sounds get non-zero types: 1 for wav, 2 for midi.
		case "wav": return new Entry(1, wav(nums(s)));
		case "mid": return new Entry(2, midi(s));
		default: throw new IllegalArgumentException("unknown kind ." + kind);
		}
	}

	// ---- numbers and arrays

	static String strip(String s) {
		// Removes everything from # to the end of its line.
		return s.replaceAll("#[^\n]*", "");
	}

	static long num(String t) {
		boolean neg = t.startsWith("-");
		String v = neg ? t.substring(1) : t;
		// Accepts an optional minus, then 0x hex or decimal, so -0x10 gives -16.
		long n = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
		return neg ? -n : n;
	}

	static long[] nums(String s) {
		String t = strip(s).trim();
		if (t.isEmpty()) return new long[0];
		String[] p = t.split("\\s+");
		long[] r = new long[p.length];
		for (int i = 0; i < p.length; i++) r[i] = num(p[i]);
		return r;
	}

	/** Colours are hex without prefix: RRGGBB or AARRGGBB. */
	static long[] colours(String s) {
		String t = strip(s).trim();
		if (t.isEmpty()) return new long[0];
		// Every token is read as hex, so FF0000 is red and an 0x prefix would not parse.
		return Arrays.stream(t.split("\\s+")).mapToLong(x -> Long.parseLong(x, 16)).toArray();
	}

	static void le(ByteArrayOutputStream b, long v, int size) {
		// Low byte first. ByteArrayOutputStream.write keeps only the low 8 bits, so 300 written
		// with size 1 becomes 44.
		for (int i = 0; i < size; i++) b.write((int) (v >> (8 * i)));
	}

	static void values(ByteArrayOutputStream b, long[] v, int size) {
		for (long x : v) le(b, x, size);
	}

	/** The readers skip one byte after the type byte, then read the count. */
	static byte[] array(long[] v, int size, boolean counted) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (counted) {
			// This zero byte is the one the readers skip before the count.
			b.write(0);
			le(b, v.length, 4);
		}
		values(b, v, size);
		return b.toByteArray();
	}

	static byte[] rows(String s, int size) {
		List<long[]> rows = new ArrayList<>();
		for (String line : strip(s).split("\n")) {
			String t = line.trim();
			if (t.isEmpty()) continue;
			// Blank lines are skipped, so a lone - is the only way to write an empty row, which is
			// stored with count 0.
			rows.add(t.equals("-") ? new long[0] : nums(t));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		le(b, rows.size(), 4);
		for (long[] r : rows) {
			le(b, r.length, 4);
			values(b, r, size);
		}
		return b.toByteArray();
	}

	static byte[] bin(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String t : strip(s).trim().split("\\s+")) {
			if (t.isEmpty()) continue;
			char last = t.charAt(t.length() - 1);
			// A suffix s writes 2 bytes and i writes 4; any other token is one byte. 0x1234s
			// writes 34 12.
			if (last == 's') le(b, num(t.substring(0, t.length() - 1)), 2);
			else if (last == 'i') le(b, num(t.substring(0, t.length() - 1)), 4);
			else le(b, num(t), 1);
		}
		return b.toByteArray();
	}

	// ---- images

	static byte[] chunk(String type, byte[] data) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The CRC covers the type and the data but not the length, as PNG defines it.
		be(b, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		b.writeBytes(t);
		b.writeBytes(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		be(b, crc.getValue());
		return b.toByteArray();
	}

	static void be(ByteArrayOutputStream b, long v) {
		for (int i = 3; i >= 0; i--) b.write((int) (v >> (8 * i)));
	}

	static byte[] palette(long[] rgb) {
		// An empty colour list becomes one black entry, so the PLTE chunk is never empty.
		if (rgb.length == 0) rgb = new long[] {0};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (long c : rgb) {
			// Only the low 24 bits are written, so the AA of AARRGGBB is dropped.
			b.write((int) (c >> 16));
			b.write((int) (c >> 8));
			b.write((int) c);
		}
		return b.toByteArray();
	}

	/** Lines: "W H", palette colours, then "rect x y w h index" fills. */
	static byte[] png(String s) throws IOException {
		String[] lines = strip(s).trim().split("\n");
		// The first line must hold W and H. Lines starting with rect paint pixels, and every other
		// line is taken as palette colours.
		long[] size = nums(lines[0]);
		int w = (int) size[0], h = (int) size[1];
		StringBuilder pal = new StringBuilder();
		byte[][] px = new byte[h][w];
		for (int i = 1; i < lines.length; i++) {
			String l = lines[i].trim();
			if (l.startsWith("rect")) {
				long[] r = nums(l.substring(4));
				// Fills are clipped at the right and bottom edges: rect 10 0 20 5 1 at width 16
				// fills x 10 to 15.
				for (int y = (int) r[1]; y < Math.min(h, r[1] + r[3]); y++)
					for (int x = (int) r[0]; x < Math.min(w, r[0] + r[2]); x++) px[y][x] = (byte) r[4];
			} else pal.append(l).append('\n');
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (byte[] row : px) {
			// Each scanline starts with filter type 0, so the index bytes are stored unfiltered.
			raw.write(0);
			raw.writeBytes(row);
		}
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		be(ihdr, w);
		be(ihdr, h);
		// Bit depth 8 and colour type 3 (palette indexed), with compression, filter and interlace
		// all 0.
		ihdr.writeBytes(new byte[] {8, 3, 0, 0, 0});
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The fixed 8-byte PNG signature.
		b.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		b.writeBytes(chunk("IHDR", ihdr.toByteArray()));
		b.writeBytes(chunk("PLTE", palette(colours(pal.toString()))));
		b.writeBytes(chunk("IDAT", z.toByteArray()));
		b.writeBytes(chunk("IEND", new byte[0]));
		return b.toByteArray();
	}

	// ---- sprites

	static byte[] sprite(String s) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream(), anims = new ByteArrayOutputStream();
		List<ByteArrayOutputStream> items = new ArrayList<>();
		List<long[]> palettes = new ArrayList<>();
		int f = 0, a = 0;
		for (String line : strip(s).split("\n")) {
			String[] p = line.trim().split("\\s+", 2);
			if (p[0].isEmpty()) continue;
			String rest = p.length > 1 ? p[1] : "";
			long[] v = p[0].startsWith("palette") ? null : nums(rest);
			switch (p[0]) {
			case "frame":
			case "frames": {
				// A frames line repeats one frame n times. The offset o skips its count so the
				// same value columns are read.
				int n = p[0].equals("frames") ? (int) v[0] : 1, o = p[0].equals("frames") ? 1 : 0;
				for (int k = 0; k < n; k++, f++) {
					// An item line attaches to the most recent frame, so each frame's item markers
					// are flushed only when the next frame starts or after the last line.
					if (f > 0) items(frames, items.get(f - 1));
					items.add(new ByteArrayOutputStream());
					le(frames, v[o], 2);
					le(frames, v[o + 1], 2);
					le(frames, v[o + 2], 2);
					le(frames, v[o + 3], 2);
					int rects = (v.length - o - 4) / 4;
					frames.write(rects);
					for (int i = o + 4; i + 3 < v.length; i++) le(frames, v[i], 2);
				}
				break;
			}
			case "item": {
				// An item line before any frame throws, because the item list is still empty.
				ByteArrayOutputStream m = items.get(items.size() - 1);
				// Each marker is 7 bytes: v0, v3 or 0, v4 or 0 as bytes, then v1 and v2 as u16.
				// items relies on this size.
				m.write((int) v[0]);
				m.write(v.length > 3 ? (int) v[3] : 0);
				m.write(v.length > 4 ? (int) v[4] : 0);
				le(m, v[1], 2);
				le(m, v[2], 2);
				break;
			}
			case "anim":
			case "anims": {
				int n = p[0].equals("anims") ? (int) v[0] : 1, o = p[0].equals("anims") ? 1 : 0;
				for (int k = 0; k < n; k++, a++) {
					anims.write((int) v[o]);
					// The step count is the number of whole groups of four values after the first,
					// and each group writes two bytes and two u16.
					anims.write((v.length - o - 1) / 4);
					for (int i = o + 1; i + 3 < v.length; i += 4) {
						anims.write((int) v[i]);
						anims.write((int) v[i + 1]);
						le(anims, v[i + 2], 2);
						le(anims, v[i + 3], 2);
					}
				}
				break;
			}
			case "palette":
				palettes.add(colours(rest));
				break;
			case "palettes": {
				String[] q = rest.trim().split("\\s+", 2);
				// Adds the same colour list n times.
				for (int k = 0; k < Integer.parseInt(q[0]); k++) palettes.add(colours(q[1]));
				break;
			}
			default:
				throw new IllegalArgumentException("sprite: unknown line " + line);
			}
		}
		if (f > 0) items(frames, items.get(f - 1));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Layout: version byte 1, then u16 frame count and the frames, u16 anim count and the
		// anims, u16 palette count, one byte of colours per palette, then each colour as 4 LE
		// bytes. Every palette must match the first one's size.
		b.write(1);
		le(b, f, 2);
		b.writeBytes(frames.toByteArray());
		le(b, a, 2);
		b.writeBytes(anims.toByteArray());
		le(b, palettes.size(), 2);
		int c = palettes.isEmpty() ? 0 : palettes.get(0).length;
		b.write(c);
		for (long[] pal : palettes) {
			if (pal.length != c) throw new IllegalArgumentException("sprite: palettes differ in size");
			values(b, pal, 4);
		}
		return b.toByteArray();
	}

	/** A frame's item markers after its rects: u8 count, 7 bytes each. */
	static void items(ByteArrayOutputStream frames, ByteArrayOutputStream m) {
		// Each marker is 7 bytes, so the buffer size divided by 7 is the marker count.
		frames.write(m.size() / 7);
		frames.writeBytes(m.toByteArray());
	}

	// ---- sounds

	/** "ms [hz]": 8 kHz 8-bit mono PCM, a square tone or silence. */
	static byte[] wav(long[] v) {
		// At 8000 samples per second a 250 ms sound has 2000 samples. Without hz the sound is
		// silence at level 128.
		int rate = 8000, n = (int) (v[0] * rate / 1000), hz = v.length > 1 ? (int) v[1] : 0;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes("RIFF".getBytes());
		// The RIFF size is the 36 header bytes after it plus the data. Byte rate equals the sample
		// rate because each sample is one byte.
		le(b, 36 + n, 4);
		b.writeBytes("WAVEfmt ".getBytes());
		le(b, 16, 4);
		le(b, 1, 2);
		le(b, 1, 2);
		le(b, rate, 4);
		le(b, rate, 4);
		le(b, 1, 2);
		le(b, 8, 2);
		b.writeBytes("data".getBytes());
		le(b, n, 4);
		// The parity of i*2*hz/rate flips every rate/(2*hz) samples: about 9.1 samples at 440 Hz,
		// swinging between 160 and 96.
		for (int i = 0; i < n; i++) b.write(hz == 0 ? 128 : (i * 2 * hz / rate) % 2 == 0 ? 160 : 96);
		return b.toByteArray();
	}

	/** "[tempo bpm] note ms ...": format 0, one track, 480 ticks per quarter; note 0 is a rest. */
	static byte[] midi(String s) {
		// Removing the word tempo leaves a plain number list, and v[0] is the bpm only when the
		// text starts with tempo.
		long[] v = nums(strip(s).replace("tempo", ""));
		boolean tempo = strip(s).trim().startsWith("tempo");
		int bpm = tempo ? (int) v[0] : 120, i0 = tempo ? 1 : 0;
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Microseconds per quarter note: 120 bpm gives 500000.
		int us = 60000000 / bpm;
		t.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
		t.writeBytes(new byte[] {0, (byte) 0xC0, 0});
		long rest = 0;
		for (int i = i0; i + 1 < v.length; i += 2) {
			// 250 ms at 120 bpm is 250*480*120/60000 = 240 ticks, an eighth note.
			long ticks = v[i + 1] * 480 * bpm / 60000;
			// Rests only build up delta time, which goes before the next note-on or the
			// end-of-track event.
			if (v[i] == 0) {
				rest += ticks;
				continue;
			}
			vlq(t, rest);
			t.writeBytes(new byte[] {(byte) 0x90, (byte) v[i], 100});
			vlq(t, ticks);
			t.writeBytes(new byte[] {(byte) 0x80, (byte) v[i], 0});
			rest = 0;
		}
		vlq(t, rest);
		t.writeBytes(new byte[] {(byte) 0xFF, 0x2F, 0});
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes("MThd".getBytes());
		be(b, 6);
		// Format 0, one track, and 0x01E0 = 480 ticks per quarter note.
		b.writeBytes(new byte[] {0, 0, 0, 1, 1, (byte) 0xE0});
		b.writeBytes("MTrk".getBytes());
		be(b, t.size());
		b.writeBytes(t.toByteArray());
		return b.toByteArray();
	}

	/**
	 * Packs 7-bit groups low first into buf, setting the high bit on all but the last, then writes
	 * from the low byte. 200 gives 0x4881, written as 81 48.
	 */
	static void vlq(ByteArrayOutputStream b, long v) {
		int n = 0;
		long buf = v & 0x7F;
		while ((v >>= 7) > 0) {
			buf = (buf << 8) | 0x80 | (v & 0x7F);
			n++;
		}
		for (;; buf >>= 8) {
			b.write((int) buf);
			if ((buf & 0x80) == 0) break;
		}
	}

	// ---- text

	/** Entry 0: one int32 count per block; entry b: int32 n, n int32 end offsets, UTF-8 text. */
	static List<Entry> textPack(Path dir, int pack) throws IOException {
		TreeMap<Integer, TreeMap<Integer, String>> blocks = new TreeMap<>();
		TreeMap<Integer, Integer> counts = new TreeMap<>();
		readText(dir, blocks, counts);
		if (Files.isDirectory(dir.resolve("" + pack))) readText(dir.resolve("" + pack), blocks, counts);
		int last = blocks.isEmpty() ? 0 : blocks.lastKey();
		List<Entry> entries = new ArrayList<>();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Entry 0 holds the counts, which are known only after the loop, so it is set at the end.
		// Block 0 never gets an entry of its own.
		entries.add(null);
		for (int block = 1; block <= last; block++) {
			TreeMap<Integer, String> ids = blocks.getOrDefault(block, new TreeMap<>());
			// A #count line can make a block longer than its highest id. Missing ids get
			// placeholder text such as 7.3.
			int n = Math.max(counts.getOrDefault(block, 0), ids.isEmpty() ? 0 : ids.lastKey() + 1);
			le(head, n, 4);
			ByteArrayOutputStream offs = new ByteArrayOutputStream(), text = new ByteArrayOutputStream();
			le(offs, n, 4);
			for (int id = 0; id < n; id++) {
				text.writeBytes(ids.getOrDefault(id, block + "." + id).getBytes(StandardCharsets.UTF_8));
				// Offsets are byte ends within the block's text, so strings Hi and an empty one
				// give 2 and 2.
				le(offs, text.size(), 4);
			}
			offs.writeBytes(text.toByteArray());
			entries.add(new Entry(0, offs.toByteArray()));
		}
		entries.set(0, new Entry(0, head.toByteArray()));
		return entries;
	}

	static void readText(Path dir, Map<Integer, TreeMap<Integer, String>> blocks, Map<Integer, Integer> counts)
			throws IOException {
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.txt")) {
			for (Path f : files) {
				// A file named 10-12.txt applies its lines to blocks 10, 11 and 12.
				String[] range = f.getFileName().toString().replace(".txt", "").split("-");
				for (int block = Integer.parseInt(range[0]); block <= Integer.parseInt(range[range.length - 1]); block++) {
					TreeMap<Integer, String> ids = blocks.computeIfAbsent(block, k -> new TreeMap<>());
					for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
						// This must come before the # skip, because #count lines start with #.
						if (line.startsWith("#count ")) counts.put(block, Integer.parseInt(line.substring(7).trim()));
						if (line.isEmpty() || line.startsWith("#")) continue;
						int sp = line.indexOf(' ');
						// A line is an id, a space, then the text; an id alone gives an empty
						// string. Later lines and files replace earlier ones.
						ids.put(Integer.parseInt(sp < 0 ? line : line.substring(0, sp)), sp < 0 ? "" : line.substring(sp + 1));
					}
				}
			}
		}
	}

}
