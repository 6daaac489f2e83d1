/*
 * Tests the region query client against a live server process and against hand-built packets.
 * startServer runs once before all tests, launches stubs/RegionServer.java as a separate JVM,
 * reads the port it prints, and stopServer kills that process at the end. Only lookup and
 * debugTrace use that shared port. The other tests use their own sockets or in-memory streams.
 */
package velviVan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryRegionObject2Test {
	static Process _server;
	static int _port;

	// Starts the stand-in from stubs/ as a user does, on a free port.
	@BeforeAll
	static void startServer() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Port "0" lets the operating system pick a free port, so the real one is only known from
		// what the server prints.
		_server = new ProcessBuilder(java, "stubs/RegionServer.java", "0").start();
		// This blocks until the server prints its first line, and the server prints it after its
		// socket is bound, so later tests can connect.
		String line = new BufferedReader(new InputStreamReader(_server.getInputStream())).readLine();
		// The line reads "RegionServer listening on port N", so N is the text after the last
		// space.
		_port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
	}

	@AfterAll
	static void stopServer() {
		_server.destroy();
	}

	@Test
	void lookup() {
		QueryRegionObject2 q = new QueryRegionObject2("localhost", _port);
		assertArrayEquals(new String[] { "4183025021", "경기도", "양평군", "양평읍", "양근리" }, q.executeQuery("REGION_A", 37.49, 127.49));
		assertArrayEquals(new String[] { "2635010500", "부산광역시", "해운대구", "우동", "" }, q.executeQuery("REGION_B", 35.165, 129.135));
	}

	// A reply that comes one byte per read is still read whole.
	@Test
	void splitReplyIsReadWhole() {
		byte[] dong = "우동".getBytes(Charset.forName("euc-kr"));
		// The 54 bytes are a 32-byte header plus 22 fixed body bytes, with the district name's
		// bytes added after them.
		ByteBuffer reply = ByteBuffer.allocate(54 + dong.length);
		reply.put("EM2A".getBytes()).putInt(0).putInt(4000).putInt(501).putInt(22 + dong.length).position(32);
		// The body is little-endian: result 0, count 1, a 10-byte code, then four length bytes
		// where only the third is nonzero, then the name.
		reply.order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(1).put("2635010500".getBytes()).put(new byte[] { 0, 0, (byte) dong.length, 0 }).put(dong);
		InputStream trickle = new ByteArrayInputStream(reply.array()) {
			// Each read returns a single byte, and available reports zero, so the client must loop
			// until the whole packet has arrived.
			public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 1)); }
			public synchronized int available() { return 0; }
		};
		assertArrayEquals(new String[] { "2635010500", "", "", "우동", "" }, new QueryRegionObject2("", 0).recvResponsePacket(new BufferedInputStream(trickle)));
	}

	@Test
	void unreachableGivesNull() throws Exception {
		int port;
		// The socket is closed before the query runs, so nothing listens on the port and the
		// connection fails.
		try ( ServerSocket s = new ServerSocket(0) ) {
			port = s.getLocalPort();
		}
		assertNull(new QueryRegionObject2("localhost", port).executeQuery("REGION_A", 37.49, 127.49));
	}

	@Test
	void timeoutGivesNull() throws Exception {
		try ( ServerSocket silent = new ServerSocket(0) ) {
			QueryRegionObject2 q = new QueryRegionObject2("localhost", silent.getLocalPort());
			q.setTimeout(300);
			// This socket accepts connections but never replies, so only the 300 ms timeout can
			// end the call well inside five seconds.
			assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(q.executeQuery("REGION_A", 37.49, 127.49)));
		}
	}

	@Test
	void debugTrace() {
		PrintStream out = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setOut(new PrintStream(trace, true));
		try {
			new QueryRegionObject2("localhost", _port, true).executeQuery("REGION_B", 35.165, 129.135);
		}
		finally {
			System.setOut(out);
		}
		assertTrue(trace.toString().contains("QueryRegionObject2> Code/Do/Si/Dong/Ri = 2635010500,"));
	}

	@Test
	void requestLayout() {
		// A 70-character table name checks that only 64 bytes are copied, into offsets 48 to 111.
		ByteBuffer b = ByteBuffer.wrap(new QueryRegionObject2("", 0).makeRequestPacket("T".repeat(70), 37.5, 127.5));
		assertEquals("EM2A", new String(b.array(), 0, 4));
		assertEquals(4000, b.getInt(8));
		assertEquals(501, b.getInt(12));
		assertEquals(80, b.getInt(16));
		assertEquals(37.5, b.getDouble(32));
		assertEquals(127.5, b.getDouble(40));
		assertEquals("T".repeat(64), new String(b.array(), 48, 64));
		assertEquals(0, b.get(112));
	}

	@Test
	void oversizedBodyGivesNull() {
		// The header declares a 2000-byte body, and the client must reject that size rather than
		// read it.
		ByteBuffer hdr = ByteBuffer.allocate(32).put("EM2A".getBytes()).putInt(0).putInt(4000).putInt(501).putInt(2000);
		assertNull(new QueryRegionObject2("", 0).recvResponsePacket(new BufferedInputStream(new ByteArrayInputStream(hdr.array()))));
	}
}
