/*
 * Wraps a replaceable output stream, counting only bytes the stream accepted, and queues data it
 * could not deliver. Writes made while no usable stream is set, or whose write threw, are copied
 * into a first-in-first-out list of chunks. Each write, flush and setStream call goes through
 * checkConnected, which first drains that list to the stream, so queued bytes reach it before
 * newer ones. A direct write happens only when the list is empty. A reset clears both the count
 * and the list.
 */
package net.calvevan.lj4l.core.io.decorator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;

import net.calvevan.lj4l.core.io.remote.ConnectedTestable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output stream that automatically counts bytes sent to some remote source or written to some local file.
 * Allows setting or removing an internal output stream as required
 */
public final class CountingOutputStream extends OutputStream implements ConnectedTestable {

	private static final Logger LOG = LoggerFactory.getLogger(CountingOutputStream.class);

	/**
	 * Pending chunks, oldest first; each is a private copy, so callers may reuse their arrays.
	 */
	private final LinkedList<byte[]> disconnectedBuffer;
	private OutputStream stream;
	private boolean isConnectedTestable;
	private long count;

	public CountingOutputStream() {
		disconnectedBuffer = new LinkedList<>();
	}

	public CountingOutputStream(final OutputStream streamPassed) {
		this();
		setStream(streamPassed);
	}

	public final void setStream(final OutputStream outputStream) {
		setStream(outputStream, false);
	}

	public final void setStream(final OutputStream outputStream, final boolean reset) {
		// Setting the same stream again neither closes it nor reopens it.
		if(stream != outputStream) replaceStream(outputStream);
		if(reset) {
			count = 0l;
			disconnectedBuffer.clear();
		}
		// Draining here sends bytes queued while disconnected to the new stream before any later
		// write.
		checkConnected();
	}

	private void replaceStream(final OutputStream newStream) {
		if(stream != null) close();
		stream = newStream;
		isConnectedTestable = (stream instanceof ConnectedTestable);
	}

	public final void removeStream() {
		removeStream(false);
	}

	public final void removeStream(final boolean reset) {
		setStream(null, reset);
	}

	public final long getCount() {
		return count;
	}

	public final void resetCount() {
		count = 0l;
		disconnectedBuffer.clear();
	}

	@Override
	public final void write(final int b) throws IOException {
		// While older chunks are still pending, new data is queued behind them.
		if(checkConnected() && disconnectedBuffer.isEmpty()) {
			try {
				stream.write(b);
				// Counted only after the write returns; a throwing write falls through to the
				// queue, so the byte is kept.
				count += 1l;
				return;
			} catch(final IOException ioe) {
				LOG.warn("Cannot write byte to output stream.", ioe);
			}
		}
		writeToDisconnectedBuffer(new byte[] { (byte)b });
	}

	@Override
	public final void write(final byte[] b) throws IOException {
		if(checkConnected() && disconnectedBuffer.isEmpty()) {
			try {
				stream.write(b);
				count += b.length;
				return;
			} catch(final IOException ioe) {
				LOG.warn("Cannot write byte array to output stream.", ioe);
			}
		}
		// Copied because the caller may change the array after this returns.
		writeToDisconnectedBuffer(b.clone());
	}

	@Override
	public final void write(final byte[] b, final int off, final int len) throws IOException {
		if(checkConnected() && disconnectedBuffer.isEmpty()) {
			try {
				stream.write(b, off, len);
				count += len;
				return;
			} catch(final IOException ioe) {
				LOG.warn("Cannot write byte array with offset and length to output stream.", ioe);
			}
		}
		// With off 4 and len 3, a copy of b[4..6] is queued.
		writeToDisconnectedBuffer(Arrays.copyOfRange(b, off, off + len));
	}

	@Override
	public final void flush() throws IOException {
		if(checkConnected()) {
			stream.flush();
		}
	}

	private boolean checkConnected() {
		if(!isConnected()) {
			return false;
		}
		if(!disconnectedBuffer.isEmpty()) flushDisconnectedBuffer();
		return true;
	}

	private void writeToDisconnectedBuffer(final byte[] bytes) {
		LOG.warn("Writing {} bytes to internal disconnected buffer.", bytes.length);
		disconnectedBuffer.addLast(bytes);
	}

	/**
	 * A chunk is removed only after its write succeeds, so a failing chunk stays at the head and
	 * is retried whole on the next call. The loop stops at the first failure or loss of
	 * connection.
	 */
	private void flushDisconnectedBuffer() {
		if(!isConnected()) {
			return;
		}
		LOG.warn("Flushing internal disconnected buffer to output stream.");
		while(!disconnectedBuffer.isEmpty()) {
			final byte[] bytes = disconnectedBuffer.peekFirst();
			if(!isConnected()) return;
			try {
				stream.write(bytes);
				count += bytes.length;
				disconnectedBuffer.removeFirst();
			} catch(final IOException ioe) {
				return;
			}
		}
	}

	@Override
	public final boolean isConnected() {
		return ((stream != null) && (!isConnectedTestable || ((ConnectedTestable)stream).isConnected()));
	}

	@Override
	public final void close() {
		// Only isConnected is checked, so queued chunks are not drained here and stay in the list.
		if(isConnected()) {
			try {
				stream.flush();
			} catch(final IOException ignore) {
			}
		}
		try {
			if(stream != null) stream.close();
		} catch(final Exception ignore) {
		} finally {
			// Runs even if close threw, leaving the stream unset.
			stream = null;
			isConnectedTestable = false;
		}
	}

}
