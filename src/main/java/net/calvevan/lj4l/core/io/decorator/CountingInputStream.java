/*
 * Wraps a replaceable input stream and keeps a running byte count in a long that survives stream
 * swaps until resetCount or a setStream call with reset is made. Every read and available call
 * first asks isConnected, which needs a stream and, when that stream is itself ConnectedTestable,
 * its own answer. When not connected, or on an IOException, reads report end of stream and
 * available reports zero instead of throwing. Replacing a stream closes the previous one, and skip
 * always throws.
 */
package net.calvevan.lj4l.core.io.decorator;

import java.io.IOException;
import java.io.InputStream;

import net.calvevan.lj4l.core.io.remote.ConnectedTestable;

/**
 * Input stream that automatically counts bytes received from some remote source or read from some local file.
 * Allows setting or removing an internal input stream as required
 */
public final class CountingInputStream extends InputStream implements ConnectedTestable {

	private static final int END_OF_STREAM = -1;

	private InputStream stream;
	private boolean isConnectedTestable;
	private long count;


	public CountingInputStream() { }

	public CountingInputStream(final InputStream streamToSet) {
		setStream(streamToSet);
	}


	public final void setStream(final InputStream streamToSet) {
		setStream(streamToSet, false);
	}

	public final void setStream(final InputStream streamToSet, final boolean reset) {
		// Identity check: passing the current stream again neither closes it nor touches the
		// count.
		if(stream != streamToSet) replaceStream(streamToSet);
		if(reset) resetCount();
	}

	private void replaceStream(InputStream streamToSet) {
		// close nulls the old stream; the count is kept, so it can carry over to the next stream.
		if(stream != null) close();
		stream = streamToSet;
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
	}

	@Override
	public final int read() {
		try {
			int retVal = isConnected() ? stream.read() : END_OF_STREAM;
			// Only results of zero or more are bytes; -1 leaves the count unchanged.
			if(retVal >= 0) count += 1l;
			return retVal;
		} catch(IOException ioe) {
			// Errors look like end of stream, so a reader above simply stops.
			return END_OF_STREAM;
		}
	}

	@Override
	public final int read(byte[] b) {
		try {
			int retVal = isConnected() ? stream.read(b) : END_OF_STREAM;
			// A result of 0 or -1 adds nothing; reading 512 bytes adds 512.
			if(retVal > 0) count += retVal;
			return retVal;
		} catch(IOException ioe) {
			return END_OF_STREAM;
		}
	}

	@Override
	public final int read(byte[] b, int off, int len) {
		try {
			int retVal = isConnected() ? stream.read(b, off, len) : END_OF_STREAM;
			if(retVal > 0) count += retVal;
			return retVal;
		} catch(IOException ioe) {
			return END_OF_STREAM;
		}
	}

	@Override
	public final long skip(long n) throws IOException {
		throw(new IOException("NOT IMPLEMENTED"));
	}

	@Override
	public final int available() {
		try {
			return isConnected() ? stream.available() : 0;
		} catch(IOException ioe) {
			return 0;
		}
	}

	@Override
	public final boolean isConnected() {
		return ((stream != null) && (!isConnectedTestable || ((ConnectedTestable)stream).isConnected()));
	}

	@Override
	public final void close() {
		try {
			if(stream != null) stream.close();
		} catch(Exception ignore) {
		} finally {
			stream = null;
			isConnectedTestable = false;
		}
	}

}
