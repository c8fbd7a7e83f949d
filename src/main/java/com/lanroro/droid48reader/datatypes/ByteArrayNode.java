/*
 * Root of a decoded file. It loads the companion stream into fileData and the main stream into
 * data. Depending on the load mode, it then either scans data for top-level objects or hands it
 * whole to SystemRam; the ROM modes only log a message. Addresses count nibbles, two per byte:
 * data is mapped starting at offset and fileData from address 0, and createObject and
 * resolveOffset rely on that split.
 */
package com.lanroro.droid48reader.datatypes;

import com.lanroro.droid48reader.ObjectTypes;
import com.lanroro.droid48reader.R;

import java.io.InputStream;

public class ByteArrayNode extends ObjectDecoder {
	private byte[] fileData;

	public enum LoadMode {
		HP48_BINARY, PORT, SYSTEM_RAM, ROM_SX, ROM_GX
	};

	public ByteArrayNode(String n, InputStream is, InputStream c, LoadMode m) {
		super(n, null, null, null, 3 * 256 * 1024, 0);
		source = this; // ByteArrayNode is its own source
		hasContents = false;
		ReadResult ba = readChunk(c, 512 * 1024);
		fileData = ba.bytes;
		switch (m) {
		case HP48_BINARY:
		case PORT:
			loadBinary(is);
			break;
		case SYSTEM_RAM:
			loadSystemRam(is);
			break;
		case ROM_SX:
		case ROM_GX:
			log("ByteArrayNode", ObjectTypes.getString(R.string.RomFilesNotSupported));
			break;
		}
	}

	@Override
	public ByteChunk createObject(int a) {
		if (data != null) {
			// data is checked first, so an address both buffers could cover resolves to data. The
			// chunk receives the nibble count from a to the buffer's end.
			if (a >= offset && a < offset + data.length * 2) {
				return new ByteChunk(data, offset + data.length * 2 - a);
			}
		}
		if (fileData != null) {
			if (a >= 0 && a < fileData.length * 2) {
				return new ByteChunk(fileData, fileData.length * 2 - a);
			}
		}
		return null;
	}

	@Override
	public void release() {
		super.release();
		fileData = null;
	}
	
	@Override
	public int resolveOffset(byte[] b, int absoluteAddress, int accessSize) throws IllegalAccessException {
		int a;
		if (b != fileData) {
			a = absoluteAddress - offset;
		} else {
			a = absoluteAddress;
		}
		int e = a + accessSize - 1;

		// A zero-size access only needs its start inside the buffer; otherwise both the first and
		// the last nibble must be inside. Example: with offset 786432, a 1000-byte data and
		// address 786432 + 1990, a size of 10 ends at 1999 and passes, while a size of 11 ends at
		// 2000 and fails.
		if (accessSize == 0) {
			if (b == null || a >= b.length * 2 || a < 0) {
				throw new IllegalAccessException(String.format(
						ObjectTypes.getString(R.string.MemoryAccessFault), absoluteAddress,
						accessSize));
			}
		} else if (b == null || a >= b.length * 2 || e >= b.length * 2 || a < 0 || e < 0
				|| accessSize <= 0) {
			throw new IllegalAccessException(String.format(
					ObjectTypes.getString(R.string.MemoryAccessFault), absoluteAddress,
					accessSize));
		}
		return a;
	}

	protected void loadBinary(InputStream is) {
		try {
			offset = 3 * 256 * 1024;
			ReadResult ba = readChunk(is, 4 * 1024 * 1024);
			if (ba.bytes == null) {
				throw new ObjectException(ObjectTypes.getFormattedString(R.string.FileNotReadable, name));
			}
			data = ba.bytes;
			length = data.length * 2;
			// More unread input means the file exceeded the 4 MiB cap and was cut off.
			if (canRead(is, ba.length, 4 * 1024 * 1024)) {
				log("ByteArrayNode", ObjectTypes.getFormattedString(R.string.FileTooLarge_Truncated, name, 4096));
			}
			
			ObjectReader r = new ObjectReader(this, source, data, offset, length);
			
			while (r.remaining() >= 5) {
				if (r.readTag(false) == 0) {
					// skip zero padding to the next block boundary
					int blockSize = length < 256 * 1024 ? length : 256 * 1024;
					r.skip(blockSize - (length - r.remaining()) % blockSize);
				} else {
					DataObject o = r.readObject(true);
					if (o.getClass() == ExternalReference.class) {
						// An external reference is not kept as a child. The reader steps back four
						// nibbles and scans on from there.
						r.skip(-4);
						continue;
					}
					children.add(o);
				}
			}

			int len = children.size();
			if (len == 1) {
				DataObject c = children.get(0);
				if (c.getName().equals("")) {
					c.setName(name);
				}
			} else {
				for (int i = 0; i < len; i++) {
					DataObject c = children.get(i);
					if (c.getName().equals("")) {
						c.setName(name + " " + String.valueOf(i + 1));
					}
				}
			}

			// Leftover nibbles, including a tail shorter than five, are excluded from the length.
			length = length - r.remaining();

		} catch (IllegalAccessException | ObjectException e) {
			log("ByteArrayNode", e.getMessage());
		}
	}

	protected void loadSystemRam(InputStream is) {
		try {
			offset = 2 * 256 * 1024;
			ReadResult ba = readChunk(is, 4 * 1024 * 1024);
			if (ba.bytes == null) {
				throw new ObjectException(ObjectTypes.getFormattedString(R.string.FileNotReadable, name));
			}
			data = ba.bytes;
			length = data.length * 2;
			if (canRead(is, ba.length, 4 * 1024 * 1024)) {
				log("ByteArrayNode", ObjectTypes.getFormattedString(R.string.FileTooLarge_Truncated, name, 4096));
			}
			DataObject c = new SystemRam(this, data, offset, length);
			children.add(c);
			length = c.getLength();

		} catch (ObjectException e) {
			log("ByteArrayNode", e.getMessage());
		}
	}
}
