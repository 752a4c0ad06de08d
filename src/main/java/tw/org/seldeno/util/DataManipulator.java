package tw.org.seldeno.util;

import java.util.Arrays;

/**
 * A byte buffer with one pointer for reads and writes. Made on an array it works in that array;
 * made empty it grows as it is written. Multi-byte numbers are little-endian unless the
 * bigEndian flag is set.
 */
public class DataManipulator {

	/**
	 * After growth data can be longer than length; bytes past length are spare room and are left
	 * out by getData.
	 */
	private byte[] data;
	private int length;
	private int pointer;

	public DataManipulator() {
		this(new byte[0]);
	}

	public DataManipulator(byte[] data) {
		this.data = data;
		this.length = data.length;
	}

	public int getPointer() {
		return pointer;
	}

	/**
	 * The pointer may move past what is written; a later write leaves zeros in between.
	 */
	public void setPointer(int pointer) {
		this.pointer = pointer;
	}

	public int getLength() {
		return length;
	}

	/**
	 * The array it was made on, or exactly the bytes written when it grew.
	 */
	public byte[] getData() {
		// If the buffer never grew, this is the very array it was made on, so later writes to the
		// buffer show in it.
		return length == data.length ? data : Arrays.copyOf(data, length);
	}

	/**
	 * Returns the next n bytes, or fewer when fewer are left.
	 */
	public byte[] read(int n) {
		// Math.max keeps a pointer past the end from giving a negative size. With length 10,
		// pointer 12 and n 4, count is 0.
		int count = Math.max(0, Math.min(n, length - pointer));
		byte[] result = new byte[count];
		System.arraycopy(data, pointer, result, 0, count);
		pointer += count;
		return result;
	}

	/**
	 * readByte gives 0..255 in a short; readChar gives the same byte signed, -128..127.
	 */
	public short readByte() {
		return (short) readValue(1, false);
	}

	public byte readChar() {
		return (byte) readValue(1, false);
	}

	public short readShort(boolean bigEndian) {
		return (short) readValue(2, bigEndian);
	}

	public int readUnsignedShort(boolean bigEndian) {
		return (int) readValue(2, bigEndian);
	}

	public long readUnsignedLong(boolean bigEndian) {
		// Four unsigned bytes reach 4294967295, which needs a long.
		return readValue(4, bigEndian);
	}

	public void write(byte[] bytes) {
		int end = pointer + bytes.length;
		if (end > data.length) {
			// Doubling keeps many small writes from copying each time. From empty, a 2-byte write
			// grows to 2, then a 1-byte write grows to max(3, 4) = 4.
			data = Arrays.copyOf(data, Math.max(end, data.length * 2));
		}
		System.arraycopy(bytes, 0, data, pointer, bytes.length);
		pointer = end;
		// length never shrinks, so writing again after moving the pointer back keeps the earlier
		// end.
		length = Math.max(length, end);
	}

	public void writeByte(short value) {
		writeValue(value, 1, false);
	}

	public void writeChar(byte value) {
		writeValue(value, 1, false);
	}

	public void writeShort(short value, boolean bigEndian) {
		writeValue(value, 2, bigEndian);
	}

	public void writeUnsignedShort(int value, boolean bigEndian) {
		writeValue(value, 2, bigEndian);
	}

	public void writeUnsignedLong(long value, boolean bigEndian) {
		writeValue(value, 4, bigEndian);
	}

	/**
	 * The unsigned value of length bytes of data from offset.
	 */
	public static long value(byte[] data, int offset, int length, boolean bigEndian) {
		long result = 0;
		for (int i = 0; i < length; i++) {
			int shift = 8 * (bigEndian ? length - 1 - i : i);
			// The & 0xff stops negative bytes from sign-extending. Bytes 0x12 0x34 read as 0x1234
			// big-endian and 0x3412 little-endian.
			result |= (long) (data[offset + i] & 0xff) << shift;
		}
		return result;
	}

	/**
	 * Past the end only the bytes left are read, so a short buffer gives a small value, not an
	 * exception.
	 */
	private long readValue(int n, boolean bigEndian) {
		byte[] bytes = read(n);
		return value(bytes, 0, bytes.length, bigEndian);
	}

	private void writeValue(long value, int n, boolean bigEndian) {
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			int shift = 8 * (bigEndian ? n - 1 - i : i);
			// Bits above n bytes are dropped, so writeUnsignedShort(0x12345) writes 0x2345.
			bytes[i] = (byte) (value >> shift);
		}
		write(bytes);
	}
}
