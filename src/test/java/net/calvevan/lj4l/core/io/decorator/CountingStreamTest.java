/*
 * Unit tests for the two counting stream decorators. The input side counts the bytes it reads, and
 * its count restarts when a new stream is set with true. The output side holds writes made while
 * it has no target, or whose write failed, and counts bytes only once a target has taken them.
 */
package net.calvevan.lj4l.core.io.decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CountingStreamTest {

	@Test
	void inputStreamCountsBytesRead() {
		CountingInputStream in = new CountingInputStream(new ByteArrayInputStream("hello".getBytes(StandardCharsets.US_ASCII)));
		assertEquals('h', in.read());
		// The single-byte read took "h", so the array read gets the other four bytes. That makes 1
		// + 4 = 5, and the end-of-stream -1 adds nothing to the count.
		assertEquals(4, in.read(new byte[10]));
		assertEquals(-1, in.read());
		assertEquals(5, in.getCount());
		// Passing true with the new stream restarts the count, so after reading its two bytes the
		// count is 2, not 5 + 2 = 7.
		in.setStream(new ByteArrayInputStream(new byte[2]), true);
		assertEquals(2, in.read(new byte[10], 0, 10));
		assertEquals(2, in.getCount());
	}

	@Test
	void outputStreamReplaysWhatWasWrittenWhileDetached() throws IOException {
		CountingOutputStream out = new CountingOutputStream();
		byte[] reused = "ab".getBytes(StandardCharsets.US_ASCII);
		out.write(reused);
		out.write('c');
		// The target later receives "ab", not "zb", so the detached stream keeps its own copy of
		// the written bytes and does not hold the caller's array.
		reused[0] = 'z';
		assertEquals(0, out.getCount());
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		out.setStream(target);
		// Offset 1 and length 2 of "xde" write "de" after the replayed "abc", giving five counted
		// bytes.
		out.write("xde".getBytes(StandardCharsets.US_ASCII), 1, 2);
		assertEquals("abcde", target.toString(StandardCharsets.US_ASCII));
		assertEquals(5, out.getCount());
	}

	@Test
	void outputStreamKeepsChunkWhoseWriteFailed() throws IOException {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		CountingOutputStream out = new CountingOutputStream(new ByteArrayOutputStream() {
			private int failures = 2;

			@Override
			public void write(byte[] b) throws IOException {
				// The post-decrement compares before lowering the counter, so the first two writes
				// throw and the third passes through.
				if(failures-- > 0) throw(new IOException("the first two writes fail"));
				target.write(b);
			}
		});
		out.write("ab".getBytes(StandardCharsets.US_ASCII));
		out.write("cd".getBytes(StandardCharsets.US_ASCII));
		// Neither failed write reaches the caller as an exception, and neither is counted.
		assertEquals(0, out.getCount());
		out.write("ef".getBytes(StandardCharsets.US_ASCII));
		// The chunks kept from the two failed writes reach the target in order, ahead of "ef".
		assertEquals("abcdef", target.toString(StandardCharsets.US_ASCII));
		assertEquals(6, out.getCount());
	}

}
