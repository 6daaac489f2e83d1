// Stand-in for the region-information query server, not the server itself: it answers the
// EM2A region query (command 4000, sub-command 501) from a CSV table of regions and their boxes.
// Start: java stubs/RegionServer.java [PORT] [DATAFILE]
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class RegionServer {
	static Charset _charset = Charset.forName("euc-kr");

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8852;
		List<String> rows = Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/regions.csv"), StandardCharsets.UTF_8);
		ServerSocket server = new ServerSocket(port);
		System.out.println("RegionServer listening on port " + server.getLocalPort());
		while ( true ) {
			try ( Socket s = server.accept() ) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] hdr = new byte[32];
				in.readFully(hdr);
				byte[] body = new byte[ByteBuffer.wrap(hdr).getInt(16)];	// 바디길이
				in.readFully(body);
				ByteBuffer req = ByteBuffer.wrap(body);
				String table = new String(body, 16, 64).replace("\0", "");
				OutputStream out = s.getOutputStream();
				out.write(makeAnswer(find(rows, table, req.getDouble(0), req.getDouble(8))));
				out.flush();
				// The client sends more than its header says: read on until it closes.
				while ( in.read(hdr) >= 0 )
					;
			}
			catch ( Exception e ) {
				System.out.println("RegionServer> " + e);
			}
		}
	}

	// First row of the table whose box holds the point, or null.
	static String[] find(List<String> rows, String table, double lat, double lon) {
		for ( String row : rows.subList(1, rows.size()) ) {
			String[] f = row.split(",", -1);
			if ( f[0].equals(table)
					&& Double.parseDouble(f[6]) <= lat && lat <= Double.parseDouble(f[7])
					&& Double.parseDouble(f[8]) <= lon && lon <= Double.parseDouble(f[9]) )
				return f;
		}
		return null;
	}

	static byte[] makeAnswer(String[] f) {
		byte[][] names = new byte[4][];
		int bodyLen = 22;	// 결과코드, 처리건수, 법정동코드, 길이 4개
		for ( int i = 0; i < 4; i++ ) {
			names[i] = f == null ? new byte[0] : f[i + 2].getBytes(_charset);
			bodyLen += names[i].length;
		}
		int resultCode = f == null ? 1 : 0;
		int count = f == null ? 0 : 1;
		ByteBuffer buf = ByteBuffer.allocate(32 + bodyLen);
		buf.put("EM2A".getBytes()).putInt(32 + bodyLen).putInt(4000).putInt(501).putInt(bodyLen);
		buf.putInt(resultCode).putInt(count).putInt(0);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(resultCode).putInt(count);
		buf.put(String.format("%-10s", f == null ? "" : f[1]).getBytes());
		for ( byte[] n : names )
			buf.put((byte) n.length);
		for ( byte[] n : names )
			buf.put(n);
		return buf.array();
	}
}
