/*
 * Builds, sends and decodes one client request to a game server. A request gathers Byte-keyed
 * params, and send() picks a transport by requestType. Types 0 and 6 POST a body made by
 * buildRequestBody over HTTP and decode the reply into responseData with readResponse. Types 4 and
 * 5 write a length-framed message onto the shared NetworkThread.outputStream. Other types send the
 * HTTP request without a body and read and discard the reply. Both directions use one tagged
 * binary format, a one-letter type tag followed by a DataOutput encoding, so each serialize helper
 * must stay in step with its read counterpart.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

final public class Request {
	/**
	 * Selects the transport and framing in send() and buildRequestBody(): 0 and 6 use HTTP POST, 4
	 * and 5 use a stream frame, and 3 changes how connection failures are reported; it defaults to
	 * 0 when not set.
	 */
	public byte requestType;
	private boolean expectResponse = true;
	public String url = null;
	private String errorMessage = null;
	/**
	 * Byte keys mapped to values of the types serializeObject accepts; every entry goes into the
	 * body, so a value of any other type makes buildRequestBody throw IllegalStateException.
	 */
	public Hashtable params = new Hashtable();
	/**
	 * Filled by readResponse for types 0 and 6; send() takes its final result code from the entry
	 * under Globals.RESULT_CODE_KEY.
	 */
	public Hashtable responseData = new Hashtable();
	public int resultCode;
	public byte commandId;
	/**
	 * Taken from Globals.nextSequence at construction, so each Request gets the next number; it is
	 * written as a 16-bit value in both the body header and the stream frame.
	 */
	public short invocationId;
	/**
	 * Rebound by every buildRequestBody call; the serialize helpers write through this field, so
	 * they work only during that call.
	 */
	private DataOutputStream outStream = null;
	/**
	 * Rebound by every readResponse call; the read helpers read through this field.
	 */
	private DataInputStream inStream = null;
	public static byte[] protocolHeader = { 69, 71, 78, 1, 3, 1, 2, 0, 0, 3, 0, 0, 0, 0, 4 };
	// sent in place of the request body for request type 5
	private static final byte[] defaultPayload = { 69, 71, 78, 0, 1, 0, 0, 1, 2, 0, 0, 0, 0, 1, 1 };
	/**
	 * Incremented as send() enters its connection path and decremented in its finally block;
	 * shared by all requests.
	 */
	public static int activeConnections;

	/**
	 * A non-null sessionToken is stored as a byte[] param under Globals.SESSION_TOKEN_KEY, so it is
	 * encoded with the 'x' tag in the body.
	 */
	public Request(String url, byte[] sessionToken, byte commandId) {
		this.url = url;
		this.commandId = commandId;

		this.invocationId = Globals.nextSequence++;
		if (sessionToken != null) {
			set(Globals.SESSION_TOKEN_KEY, sessionToken);
		}
	}

	final public void set(Byte key, Object data) {
		params.put(key, data);
	}

	final public Object getResponse(Byte key) {
		return responseData.get(key);
	}

	/**
	 * Step counter reset to 0 by each send() and bumped after each stage, including four steps of
	 * 10 inside buildRequestBody; it is static, so all requests share one value.
	 */
	public static int progress;


	/**
	 * Returns the code it also stores in resultCode: 40 with no url, 0 once a type 4 or 5 frame is
	 * written, 42 for a status other than 200, a failed read or a reply without a result code, 0
	 * for a type other than 0 and 6 whose reply was read, 404 for type 3 on IOException or
	 * SecurityException, 203 for other types on SecurityException, 41 when the server reported an
	 * error, and otherwise the server's own code.
	 */
	final public int send() {
		if (url == null) {
			resultCode = 40;
			return resultCode;
		}
		activeConnections++;
		progress = 0;
		HttpConnection connection = null;
		OutputStream outstream = null;
		InputStream instream = null;
		int responseCode = 0;
		try {
			// Connector.open can throw SecurityException when the platform denies network access;
			// the catch below maps that to 404 or 203.
			connection = (HttpConnection) Connector.open(this.url);
			if (GameClient.appSecret != null)
				connection.setRequestProperty("ETag", GameClient.appSecret);
			progress++;
			switch (this.requestType) {
			case 0:
			case 6:
				// encode
				final byte[] outData = buildRequestBody();

				progress++;
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Length", Integer.toString(outData.length));
				connection.setRequestProperty("connection", "close");
				progress++;
				outstream =  ((OutputConnection) connection).openOutputStream();
				progress++;
				outstream.write(outData);
				progress++;
				break;

			case 4:
			case 5:
				byte[] outDataX;

				outDataX = buildRequestBody();
				if (this.requestType == 5) {
					outDataX = defaultPayload;
				}

				// Frame on the shared stream: a 2-byte invocationId, a 4-byte body length and 1
				// flag byte (0 for type 5, 1 for type 4), then the body. Those 7 header bytes are
				// why sequence grows by length + 7, e.g. a 21-byte body adds 28.
				System.out.println("invoc: " + this.invocationId + " len: " + outDataX.length);
				final DataOutputStream os = NetworkThread.outputStream;
				os.writeShort(this.invocationId);
				os.writeInt(outDataX.length);
				os.write(this.requestType == 5 ? 0 : 1);

				os.write(outDataX);

				os.flush();
				NetworkThread.sequence += outDataX.length + 7;
				// Returns without reading a reply; the finally block still closes the HTTP
				// connection opened above and decrements activeConnections.
				return 0;
			default:
				break;
			}

			// this will start the connection
			try {
				// An IOException while waiting for the status ends the request with 42 before any
				// status is checked.
				responseCode = connection.getResponseCode();
			} catch (final IOException exception) {
				this.resultCode = 42;
				return this.resultCode;
			}

			progress++;
			if (responseCode != HttpConnection.HTTP_OK) {
				this.resultCode = 42;
				return this.resultCode;
			}
			progress++;
			if (!this.expectResponse) {
				this.resultCode = 0;
				return this.resultCode;
			}
			try {

				// get the responses Key-Value-pairs
				final int contentLength = (int) ((ContentConnection) connection).getLength();
				instream = ((InputConnection) connection).openInputStream();
				byte[] responseData;
				int chunkSize = 0;

				// With a known length, reads at most 1024 bytes at a time and stops after exactly
				// contentLength bytes, e.g. 2500 bytes arrive as 1024, 1024 and 452; a stream that
				// ends early raises IOException, which gives 42. getLength returns -1 for an
				// unknown length, which selects the single-byte loop until end of stream.
				if (contentLength >= 0) {
					// known content
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					final byte[] buffer = new byte[1024];
					int remaining = contentLength;
					while (remaining > 0) {
						chunkSize = instream.read(buffer, 0, Math.min(buffer.length, remaining));
						if (chunkSize == -1) {
							throw new IOException("unexpected end of stream");
						}
						bos.write(buffer, 0, chunkSize);
						remaining -= chunkSize;
					}
					responseData = bos.toByteArray();
				} else {
					// unknown content
					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while (( chunkSize = instream.read()) != -1) {
						bos.write(chunkSize);
					}
					responseData = bos.toByteArray();
				}
				// Only types 0 and 6 decode the body; other types read it fully and leave
				// responseData unchanged.
				switch (this.requestType) {
				case 0:
				case 6:
					readResponse(responseData, this.responseData);
					break;
				}
				progress++;
			} catch (final IOException exception) {
				this.resultCode = 42;
				return this.resultCode;
			}

		} catch (final SecurityException exception) {
			// Type 3 reports any denied or failed connection as 404; the other types report denial
			// as 203.
			if (this.requestType == 3) {
				this.resultCode = 404;
			} else {
				this.resultCode = 203;
			}
			return this.resultCode;

		} catch (final IOException exception) {
			if (this.requestType == 3) {
				this.resultCode = 404;
			} else {
				this.resultCode = 42;
			}
			return this.resultCode;
		} finally {
			// Runs on every exit from the try, including the early returns, closing input, output
			// and connection in that order and ignoring errors from each close.
			progress++;

			try {
				if (instream != null) {
					instream.close();
				}
			} catch (final IOException e) {
			}
			try {
				if (outstream != null) {
					outstream.close();
				}
			} catch (final IOException e) {
			}

			try {
				if (connection != null) {
					connection.close();
				}
			} catch (final IOException e) {
			}
			activeConnections--;
		}

		// errorMessage is set by readResponse when the reply's leading boolean is true.
		if (this.errorMessage != null) {
			this.resultCode = 41;
			return this.resultCode;
		}
		// Success path: the server's status is the decoded entry stored under Globals.RESULT_CODE_KEY.
		// Types other than 0 and 6 decode no reply and succeed with 0; a decoded reply without
		// that entry counts as a failed read.
		final Object res = this.responseData.get(Globals.RESULT_CODE_KEY);
		if (res == null) {
			this.resultCode = this.requestType == 0 || this.requestType == 6 ? 42 : 0;
		} else {
			this.resultCode = (Integer) res;
		}
		return this.resultCode;
	}

	/**
	 * For types other than 4 the layout is protocolHeader, a 2-byte invocationId, byte 255,
	 * commandId, a 2-byte param count, then each param as one key byte and a tagged value. Type 4
	 * drops the header, id and 255 and adds a 0 byte after commandId. With no params a type 0 body
	 * is 15 + 2 + 1 + 1 + 2 = 21 bytes and a type 4 body is 4 bytes.
	 */
	private final byte[] buildRequestBody() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		this.outStream = new DataOutputStream(bos);
		progress += 10;
		if (this.requestType != 4) {
			this.outStream.write(protocolHeader);
			this.outStream.writeShort(this.invocationId);
			this.outStream.write(255);
		}
		this.outStream.write(this.commandId);

		if (this.requestType == 4) {
			this.outStream.write(0);
		}

		// Make a note of how many key value pairs were written
		this.outStream.writeShort(this.params.size());

		progress += 10;
		// write key value pairs
		Enumeration enu = this.params.keys();
		// Hashtable enumeration order is unspecified, so the receiver can rely only on each key
		// byte, not on the position of a pair.
		while (enu.hasMoreElements()) {
			// we always use byte values
			final Byte key = (Byte) enu.nextElement();

			// serialize the key ...
			this.outStream.write(key.byteValue());
			// ... and the data
			serializeObject(this.params.get(key), true);
		}
		progress += 10;
		// Closing the DataOutputStream flushes it, so toByteArray below sees every written byte.
		try {
			this.outStream.close();
			bos.close();
		} catch (final IOException e) {
			System.out.println("deserialize.close() " + e.getMessage());
			throw e;
		}
		final byte[] data = bos.toByteArray();
		progress += 10;

		return data;
	}

	/**
	 * Dispatches on the runtime type; writeHeader adds the one-letter tag that readValueOfType
	 * switches on ('s','a','x','n','h','v','o','b','k','i','l'), so a new type needs a case in
	 * both methods. A null value reaches the last branch, where object.getClass() throws
	 * NullPointerException.
	 */
	private final void serializeObject(final Object object, final boolean writeHeader) throws IOException {
		if (object instanceof String) {
			serializeString((String) object, writeHeader);
		} else if (object instanceof String[]) {
			serializeStringArray((String[]) object, writeHeader);
		} else if (object instanceof byte[]) {
			serializeBytes((byte[]) object, writeHeader);
		} else if (object instanceof int[]) {
			serializeIntArray((int[]) object, writeHeader);
		} else if (object instanceof Hashtable) {
			serializeHashtable((Hashtable) object, writeHeader);
		} else if (object instanceof Vector) {
			serializeVector((Vector) object, writeHeader);
		} else if (object instanceof Boolean) {
			serializeBoolean((Boolean) object, writeHeader);
		} else if (object instanceof Byte) {
			serializeByte((Byte) object, writeHeader);
		} else if (object instanceof Short) {
			serializeShort((Short) object, writeHeader);
		} else if (object instanceof Integer) {
			serializeInteger((Integer) object, writeHeader);
		} else if (object instanceof Long) {
			serializeLong((Long) object, writeHeader);
		} else {
			throw new IllegalStateException("serialize() : " + object.getClass());
		}
	}

	/**
	 * writeUTF writes a 2-byte byte count and then modified UTF-8, which readString reads back
	 * with readUTF.
	 */
	private final void serializeString(final String object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('s');
		}
		this.outStream.writeUTF(object);
	}

	/**
	 * Elements carry no 's' tag of their own, because readStringArray reads every element as a
	 * string.
	 */
	private final void serializeStringArray(final String[] object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('a');
		}
		this.outStream.writeShort(object.length);
		for (int i = 0; i < object.length; i++) {
			serializeString(object[i], false);
		}
	}

	/**
	 * Writes a 4-byte length and then the raw bytes; readBytes rejects a length larger than what
	 * remains in the reply.
	 */
	private final void serializeBytes(final byte[] object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('x');
		}
		this.outStream.writeInt(object.length);
		this.outStream.write(object, 0, object.length);
	}

	private final void serializeIntArray(final int[] object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('n');
		}
		this.outStream.writeInt(object.length);
		for (int i = 0; i < object.length; i++) {
			this.outStream.writeInt(object[i]);
		}
	}

	private final void serializeInteger(final Integer object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('i');
		}
		this.outStream.writeInt(object.intValue());
	}

	/**
	 * Every key and value carries its own tag, so keys and values of mixed types round-trip
	 * through readHashtable.
	 */
	private final void serializeHashtable(final Hashtable object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('h');
		}
		// write length
		this.outStream.writeShort(object.size());
		// write key-value pairs
		final Enumeration enu = object.keys();
		while (enu.hasMoreElements()) {
			// get the key
			final Object key = enu.nextElement();
			// write key
			serializeObject(key, true);
			// get the corresponding value
			final Object data = object.get(key);
			// write value
			serializeObject(data, true);
		}
	}

	/**
	 * readVector reads one tag and applies it to every element, so a Vector must hold values of a
	 * single type; an empty Vector writes only its count, and readVector then reads no tag.
	 */
	private final void serializeVector(final Vector object, final boolean writeHeader) throws IOException {
		// write object header
		if (writeHeader) {
			this.outStream.writeByte('v');
		}
		// write vector length
		this.outStream.writeShort(object.size());
		// write vector content; only the first element carries a type header
		final Enumeration enu = object.elements();
		boolean first = true;
		while (enu.hasMoreElements()) {
			// write value
			final Object value = enu.nextElement();
			serializeObject(value, first);
			if (first) {
				first = false;
			}
		}
	}

	private final void serializeBoolean(final Boolean object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('o');
		}
		this.outStream.writeBoolean(object.booleanValue());
	}

	private final void serializeShort(final Short object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('k');
		}
		this.outStream.writeShort(object.shortValue());
	}

	private final void serializeLong(final Long object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('l');
		}
		this.outStream.writeLong(object.longValue());
	}

	private final void serializeByte(final Byte object, final boolean writeHeader) throws IOException {
		if (writeHeader) {
			this.outStream.writeByte('b');
		}
		this.outStream.writeByte(object.byteValue());
	}

	/**
	 * Read the response from the server
	 * 
	 */
	private final void readResponse(final byte[] response, final Hashtable target) throws IOException {
		// Reply layout: a boolean; if true, one UTF error text that makes send() return 41; if
		// false, a 2-byte count followed by that many pairs of a key byte and a tagged value.
		final ByteArrayInputStream input = new ByteArrayInputStream(response);
		this.inStream = new DataInputStream(input);

		// first read a boolean that indicates whether an error occurred
		boolean error;
		if (error = this.inStream.readBoolean()) {
			this.errorMessage = this.inStream.readUTF();
		} else {
			// deserialize response data
			final short size = this.inStream.readShort();
			Object item = null;
			byte key;
			for (int i = 0; i < size; i++) {
				// read key
				key = this.inStream.readByte();

				// read and deserialize value
				try {
					// A value that fails to decode leaves the stream misaligned, so it ends the
					// read as an IOException, which send() reports as 42.
					item = readValue();
				} catch (Exception e) {
					e.printStackTrace();
					throw new IOException(e.toString());
				}

				// store value
				if (item != null) {
					target.put(new Byte(key), item);
				}
			}

		}

		try {

			this.inStream.close();
			input.close();

		} catch (Exception e) {
			System.out.println("deserialize.close() " + e.getMessage());

		}

	}

	private final Object readValue() throws IOException {
		// Reads the one-byte tag written by the serialize helpers.
		char type = (char) this.inStream.readByte();
		return readValueOfType(type);
	}

	/**
	 * Each case must match a tag written by serializeObject; an unknown tag throws
	 * IllegalStateException.
	 */
	private final Object readValueOfType(char type) throws IOException {
		switch (type) {
		case 's':
			return readString();
		case 'a':
			return readStringArray();
		case 'h':
			return readHashtable();
		case 'v':
			return readVector();
		case 'i':
			return readInteger();
		case 'o':
			return readBoolean();
		case 'k':
			return readShort();
		case 'l':
			return readLong();
		case 'b':
			return readByte();
		case 'x':
			return readBytes();
		case 'n':
			return readIntArray();
		default:
			throw new IllegalStateException("deserialize(): " + type);
		}
	}

	private final Integer readInteger() throws IOException {
		return new Integer(this.inStream.readInt());
	}

	private final String readString() throws IOException {
		return this.inStream.readUTF();
	}

	private final String[] readStringArray() throws IOException {
		final short size = this.inStream.readShort();
		final String[] sArray = new String[size];
		for (int i = 0; i < size; i++) {
			sArray[i] = readString();
		}
		return sArray;
	}

	private final byte[] readBytes() throws IOException {
		final int length = this.inStream.readInt();
		// available() on a ByteArrayInputStream is the exact count of unread bytes, so a negative
		// length or one beyond the reply, e.g. 12 with 10 bytes left, is rejected before the array
		// is allocated.
		if (length < 0 || length > this.inStream.available()) {
			throw new IOException("invalid byte array length: " + length);
		}
		final byte[] data = new byte[length];
		this.inStream.readFully(data, 0, data.length);
		return data;
	}

	private final int[] readIntArray() throws IOException {
		final int length = this.inStream.readInt();
		// Each int takes 4 bytes, so with 10 bytes left at most 2 ints are accepted.
		if (length < 0 || length > this.inStream.available() / 4) {
			throw new IOException("invalid int array length: " + length);
		}
		final int[] iArray = new int[length];
		for (int i = 0; i < iArray.length; i++) {
			final int data = this.inStream.readInt();
			iArray[i] = data;
		}
		return iArray;
	}

	private final Hashtable readHashtable() throws IOException {
		// Keys and values are both read with their own tags, mirroring serializeHashtable.
		final short size = this.inStream.readShort();
		final Hashtable ht = new Hashtable(size);
		for (int i = 0; i < size; i++) {
			final Object key = readValue();
			final Object value = readValue();
			ht.put(key, value);
		}
		return ht;
	}

	private final Vector readVector() throws IOException {
		final short size = this.inStream.readShort();
		final Vector v = new Vector(size);
		// A type byte follows the count only when the count is positive, matching the empty case
		// of serializeVector.
		if (size > 0) {
			char type = (char) this.inStream.readByte();
			Object data = null;
			for (int i = 0; i < size; i++) {
				data = readValueOfType(type);
				v.addElement(data);
			}
		}
		return v;
	}

	private final Boolean readBoolean() throws IOException {
		return new Boolean(this.inStream.readBoolean());
	}

	private final Short readShort() throws IOException {
		return new Short(this.inStream.readShort());
	}

	private final Long readLong() throws IOException {
		return new Long(this.inStream.readLong());
	}

	private final Byte readByte() throws IOException {
		return new Byte(this.inStream.readByte());
	}
}
