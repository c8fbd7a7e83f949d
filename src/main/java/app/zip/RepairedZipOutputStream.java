package app.zip;

import com.lanroro.droid48reader.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * This class takes possibly broken ZIP file data that is written to it through {@link #write(int)} and {@link #write(byte[], int, int)} and
 * fixes some possible corruptions before writing it to a target {@link OutputStream}. The data is buffered in memory until close() is called.
 * </p>
 * <p>
 * Corruption types that will be fixed:
 * </p>
 * <ul>
 * <li>set the UTF-8 file name flag in both the central directory's file header and the local file header if only one of them has it
 * set</li>
 * </ul>
 */
public class RepairedZipOutputStream extends OutputStream {

	/**
	 * Used as the log tag for every message this class writes.
	 */
	public static final String LOGTAG = "BufferedRepairedZipOutputStream";

	// the target stream
	private OutputStream target;

	// the buffer where all data is stored until it is written to the
	// target stream on close()
	private ByteArrayOutputStream buffer;

	/**
	 * Instantiates the buffering, zip file repair output stream with a target output stream, to which the fixed zip file will be saved.
	 *
	 * @param out
	 *            target output stream
	 */
	public RepairedZipOutputStream(final OutputStream out) {
		target = out;
		// Grows as data arrives; the whole archive stays in memory until close().
		buffer = new ByteArrayOutputStream(0);
	}

	/**
	 * Checks the ZIP file's central directory and fixes the file name encoding flags in place.
	 *
	 * @param buffer
	 *            input and output buffer containing the ZIP file data
	 */
	private void repairCentralDirectory(final byte[] buffer) {
		try {
			// find End Of Central Directory
			final int bufferLength = buffer.length;
			int end_of_central_dir_ofs = 0;
			// The End Of Central Directory record is 22 fixed bytes plus a trailing comment.
			// Offset k is a candidate only when the comment length field, 2 bytes before the end
			// of the fixed part, equals k. Example: with no comment, k = 0, the field is the last
			// 2 bytes and the record starts at length - 22.
			for (end_of_central_dir_ofs = 0; end_of_central_dir_ofs <= bufferLength; end_of_central_dir_ofs++) {
				// search from the end because of a possible ZIP comment
				final int zipCommentLength = readUnsignedShort(buffer, bufferLength - 2 - end_of_central_dir_ofs);
				if (zipCommentLength == end_of_central_dir_ofs) {
					int offset = bufferLength - 22 - end_of_central_dir_ofs;

					// first signature
					final long end_of_central_dir_signature = readUnsignedInt(buffer, offset);
					offset += 4;

					// >0 with spanned archive
					final int number_of_this_disk = readUnsignedShort(buffer, offset);
					offset += 2;

					// >0 with spanned archive
					final int disk_where_central_directory_starts = readUnsignedShort(buffer, offset);
					offset += 2;

					// Only a single-disk archive is accepted; a matching length with the wrong
					// signature or disk numbers keeps the search going.
					if ((end_of_central_dir_signature == 0x06054B50L) && (number_of_this_disk == 0) && (disk_where_central_directory_starts == 0)) {
						break;
					}
				}
			}
			if (end_of_central_dir_ofs == bufferLength) {
				AppLog.error(LOGTAG, "Did not find the ZIP file's End of Central Directory");
				return;
			}

			// next fields are at the end of the End Of Central Directory
			int offset = bufferLength - 22 - end_of_central_dir_ofs;

			AppLog.debug(LOGTAG, "end of central dir offset = %d", end_of_central_dir_ofs);
			// Skips to offset 10 of the record: total entry count at 10, directory size at 12,
			// directory offset at 16.
			offset += 10;
			final int total_number_of_entries = readUnsignedShort(buffer, offset);
			offset += 2;
			final long sizeOfCentralDirectory = readUnsignedInt(buffer, offset);
			offset += 4;
			final long offsetOfCentralDirectory = readUnsignedInt(buffer, offset);

			// navigate to Central Directory
			int centralDirectoryOfs = (int)offsetOfCentralDirectory;
			for (int entryNumber = 0; entryNumber < total_number_of_entries; ++entryNumber) {
				// Every central header has a 46-byte fixed part, which must fit within the
				// declared directory size.
				if ((centralDirectoryOfs + 46) <= (offsetOfCentralDirectory + sizeOfCentralDirectory)) {
					offset = centralDirectoryOfs;
					final long central_file_header_signature = readUnsignedInt(buffer, offset);
					offset += 4;
					if (central_file_header_signature != 0x02014b50l) {
						// wrong file format
						AppLog.error(LOGTAG, "Aborting ZIP file repair: Central Directory size or signature mismatch");
						return;
					}

					// Skips the two version fields to reach the flags at +8.
					offset += 4;
					final int gpFlags = readUnsignedShort(buffer, offset);
					AppLog.debug(LOGTAG, "flags = %x", gpFlags);
					offset += 2;

					// Skips compression method, time and date.
					offset += 6;

					{
						// offset of this entry's local header
						offset = (centralDirectoryOfs + 42);
						int localHeaderOfs = (int)readUnsignedInt(buffer, offset);

						// check local header signature
						{
							final long localFileHeaderSignature = readUnsignedInt(buffer, localHeaderOfs);
							if (localFileHeaderSignature != 0x04034b50l) {
								AppLog.error(LOGTAG, "Aborting ZIP file repair: Local File Header signature mismatch");
								return;
							}
						}

						// set flags
						{
							offset = localHeaderOfs + 6;
							final int lfGpFlags = readUnsignedShort(buffer, offset);

							// Bit 11 marks the file name as UTF-8.
							final int fileNameIsUTF8_CD = (gpFlags & (1 << 11));
							final int fileNameIsUTF8_LFH = (lfGpFlags & (1 << 11));
							if ((fileNameIsUTF8_CD != 0) || (fileNameIsUTF8_LFH != 0)) {
								// A flag set in only one header is copied to the other; the flag
								// is never cleared. A mismatch with neither flag set is left
								// alone.
								if (fileNameIsUTF8_CD != fileNameIsUTF8_LFH) {
									// set the "file name is utf8" flag in both headers
									writeShort(buffer, centralDirectoryOfs + 8, gpFlags | (1 << 11));
									writeShort(buffer, localHeaderOfs + 6, lfGpFlags | (1 << 11));
								}
							}
						}
					}

					// File name, extra field and comment lengths are at +28, +30 and +32.
					offset = centralDirectoryOfs + 28;
					final int fileNameLength = readUnsignedShort(buffer, offset);
					offset += 2;
					final int extraFieldLength = readUnsignedShort(buffer, offset);
					offset += 2;

					final int fileCommentLength = readUnsignedShort(buffer, offset);
					offset += 2;

					// The next entry starts after the fixed part and the three variable-length
					// fields.
					centralDirectoryOfs += (46 + fileNameLength + extraFieldLength + fileCommentLength);
				}
				else {
					// wrong file size
					AppLog.error(LOGTAG, "Aborting ZIP file repair: Central Directory size or signature mismatch");
					return;
				}
			}
		}
		catch (final IndexOutOfBoundsException e) {
			AppLog.error(LOGTAG, "Aborting ZIP file repair: index out of bounds");
		}
	}

	/**
	 * Little-endian, low byte first.
	 */
	private void writeShort(final byte[] buffer, int offset, final int val) {
		buffer[offset + 0] = (byte)((val >> 0) & 0xff);
		offset++;
		buffer[offset + 0] = (byte)((val >> 8) & 0xff);
	}

	/**
	 * Little-endian, 4 bytes.
	 */
	private long readUnsignedInt(final byte[] buffer, final int offset) {
		return ((buffer[offset + 0] & 0xff) << 0) + ((buffer[offset + 1] & 0xff) << 8) + ((buffer[offset + 2] & 0xff) << 16) +
				((buffer[offset + 3] & 0xff) << 24);
	}

	private int readUnsignedShort(final byte[] buffer, final int offset) {
		return ((buffer[offset + 0] & 0xff) << 0) + ((buffer[offset + 1] & 0xff) << 8);
	}

	@Override
	public void close() throws IOException {
		// write all the buffer contents to the stream
		if ((target != null) && (buffer != null)) {
			final byte[] buf = buffer.toByteArray();
			// The repair runs on the full copy, so no byte reaches the target before the fix; the
			// target is closed afterwards.
			repairCentralDirectory(buf);
			AppLog.debug(LOGTAG, "Actual size = %d", buffer.size());

			try {
				target.write(buf);
			} finally {
				target.close();
			}
		}
		// After this, a second close does nothing and any write fails because buffer is null.
		buffer = null;
		target = null;
	}

	@Override
	public void write(final int oneByte) {
		buffer.write(oneByte);
	}

	@Override
	public void write(final byte[] buffer, final int offset, final int count) {
		this.buffer.write(buffer, offset, count);
	}
}
