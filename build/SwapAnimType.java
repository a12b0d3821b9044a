/*
 * Rewrites a resource package in place. main copies every zip entry into a sibling .tmp file,
 * patches the resources.arsc bytes on the way through, then moves the copy over the input. swap
 * walks the table's top-level chunks to each package. swapPackage exchanges the two type-name pool
 * slots and the id byte of each type and type-spec chunk, then hands each type chunk to
 * swapEntries. swapEntries runs the resource ids in entries, bag parents, bag keys and
 * reference-typed values through swapRef.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step run after aapt: R.java gives anim the type id 0x01, which aapt v1 keeps for attr, so
 * res/values pins anim to the unused type 0x10. This swaps types 0x01 and 0x10 back in the
 * resources.arsc of the given package: the type chunk ids, the type-name pool and every reference
 * value that names either type.
 * Usage: java build/SwapAnimType.java target/resources.ap_
 */
public class SwapAnimType {
	/**
	 * A must be below B: swapPackage indexes the type-name offsets by id - 1 and swaps them only
	 * when the pool holds at least B names.
	 */
	static final int A = 0x01, B = 0x10;

	public static void main(String[] args) throws IOException {
		Path apk = Path.of(args[0]);
		Path out = Path.of(args[0] + ".tmp");
		try (ZipFile in = new ZipFile(apk.toFile());
				ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out.toFile()))) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				byte[] data;
				try (InputStream is = in.getInputStream(entry)) {
					data = is.readAllBytes();
				}
				if (entry.getName().equals("resources.arsc")) {
					// ByteBuffer.wrap shares data's array, so the in-place swap changes the very
					// bytes written below; the resource table is little-endian.
					swap(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
				}
				ZipEntry copy = new ZipEntry(entry.getName());
				// A STORED entry needs its size and CRC set before putNextEntry or ZipOutputStream
				// rejects it; other entries get the stream's default DEFLATED method and are
				// recompressed.
				if (entry.getMethod() == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					copy.setMethod(ZipEntry.STORED);
					copy.setSize(data.length);
					copy.setCrc(crc.getValue());
				}
				zos.putNextEntry(copy);
				zos.write(data);
				zos.closeEntry();
			}
		}
		// This runs after the try has closed both files, so only the finished copy replaces the
		// input.
		Files.move(out, apk, StandardCopyOption.REPLACE_EXISTING);
	}

	static int swapId(int id) {
		return id == A ? B : id == B ? A : id;
	}

	static void swapRef(ByteBuffer b, int pos) {
		int ref = b.getInt(pos);
		if ((ref >>> 24) == 0x7f) {
			// The package and entry bytes are kept and only the type byte changes: 0x7f010003
			// becomes 0x7f100003, 0x7f100003 becomes 0x7f010003, and 0x7f020005 stays. Ids outside
			// package 0x7f are never touched.
			b.putInt(pos, (ref & 0xff00ffff) | (swapId((ref >> 16) & 0xff) << 16));
		}
	}

	static void swapValue(ByteBuffer b, int pos) {
		// A Res_value is its size (2 bytes), a zero byte, the data type and 4 bytes of data; only
		// types 0x01, 0x02 and 0x07 are treated as holding a resource id there.
		int dataType = b.get(pos + 3) & 0xff;
		if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07) {
			swapRef(b, pos + 4);
		}
	}

	static void swap(ByteBuffer b) {
		// This is the table header's size; the chunks after it are visited by their own sizes, and
		// only package chunks are changed.
		int tableHeader = b.getShort(2) & 0xffff;
		int pos = tableHeader;
		while (pos < b.limit()) {
			int type = b.getShort(pos) & 0xffff;
			int size = b.getInt(pos + 4);
			if (type == 0x0200) {
				swapPackage(b, pos);
			}
			pos += size;
		}
	}

	static void swapPackage(ByteBuffer b, int pkg) {
		int header = b.getShort(pkg + 2) & 0xffff;
		int end = pkg + b.getInt(pkg + 4);
		// The package header holds the chunk header, a 4-byte id and a 256-byte name, then the
		// offset of the type-name pool from the package start.
		int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
		int count = b.getInt(typeStrings + 8);
		// Type names sit in the pool by id - 1, so slot 0 names type 1 and slot 15 names type 16.
		// A pool with fewer than 16 names has no second slot, and it is left unchanged.
		if (count >= B) {
			int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
			int first = b.getInt(offsets + (A - 1) * 4);
			b.putInt(offsets + (A - 1) * 4, b.getInt(offsets + (B - 1) * 4));
			b.putInt(offsets + (B - 1) * 4, first);
		}
		int pos = pkg + header;
		while (pos < end) {
			int type = b.getShort(pos) & 0xffff;
			int chunkHeader = b.getShort(pos + 2) & 0xffff;
			int size = b.getInt(pos + 4);
			if (type == 0x0202 || type == 0x0201) {
				// Type-spec and type chunks both keep their type id in the byte at offset 8.
				b.put(pos + 8, (byte) swapId(b.get(pos + 8) & 0xff));
			}
			if (type == 0x0201) {
				swapEntries(b, pos, chunkHeader);
			}
			pos += size;
		}
	}

	static void swapEntries(ByteBuffer b, int chunk, int chunkHeader) {
		// The type chunk header gives the entry count at 12 and the entries' start at 16. The
		// offsets table follows the header, one int per entry, where -1 means the entry is absent.
		int entryCount = b.getInt(chunk + 12);
		int entriesStart = chunk + b.getInt(chunk + 16);
		int offsets = chunk + chunkHeader;
		for (int i = 0; i < entryCount; i++) {
			int off = b.getInt(offsets + i * 4);
			if (off == -1) {
				continue;
			}
			int entry = entriesStart + off;
			int entrySize = b.getShort(entry) & 0xffff;
			int flags = b.getShort(entry + 2) & 0xffff;
			// A map entry holds a parent reference at 8 and a map count at 12, then after its
			// header come the maps, 12 bytes each: a name reference followed by a value.
			if ((flags & 0x0001) != 0) {
				swapRef(b, entry + 8);
				int maps = b.getInt(entry + 12);
				int map = entry + entrySize;
				for (int m = 0; m < maps; m++, map += 12) {
					swapRef(b, map);
					swapValue(b, map + 4);
				}
			} else {
				// A simple entry's single value follows its header directly.
				swapValue(b, entry + entrySize);
			}
		}
	}
}
