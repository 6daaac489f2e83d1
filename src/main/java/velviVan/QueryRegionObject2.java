/*
 * Asks a region lookup server over TCP which region contains a latitude/longitude point, and
 * returns its legal-dong code and four name levels. executeQuery builds a fixed-layout request,
 * opens a socket with the configured timeout, writes the request, then reads a big-endian header
 * followed by a little-endian body. Failures while connecting, sending or parsing are caught and
 * come back as a null result, with details printed only in debug mode. setTimeout must be called
 * before executeQuery, because getConnection reads _timeout when it connects.
 */
package velviVan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class QueryRegionObject2 {
	boolean _isDebug = false;
	String  _serverIP = "";
	int		_serverPort = 8852;
	/**
	 * Zero is passed to both connect and setSoTimeout, where it means wait without limit.
	 */
	int		_timeout = 0;
	
	/**
	 * Decodes the four region names in the response, while the table name in the request is
	 * encoded with the platform default charset.
	 */
	static Charset _charset = Charset.forName("euc-kr");

	public QueryRegionObject2(String serverIP, int serverPort) {
		_serverIP = serverIP;
		_serverPort = serverPort;
	}
	
	public QueryRegionObject2(String serverIP, int serverPort, boolean isDebug) {
		_serverIP = serverIP;
		_serverPort = serverPort;
		_isDebug = isDebug;
	}
	
	public void setTimeout(int timeout) {
		_timeout = timeout;
	}
	
	public int getTimeout() {
		return _timeout;
	}
	
	void dbg(String s) {
		if ( _isDebug )
			System.out.println("QueryRegionObject2> " + s);
	}
	void dbgExcept(Exception e) {
		if ( _isDebug ) {
			System.out.println("QueryRegionObject2> " + e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 지역정보 조회 서버에 접속해서 위/경도에 대한 지역정보를 가져온다.
	 * @param tableName : 테이블명
	 * @param queryX : 질의 X좌표(위도)
	 * @param queryY : 질의 Y좌표(경도)
	 * @return : String[5] = { 법정동코드,도,시,동,리 }  	or		null : Error 발생
	 */
	public String[] executeQuery(String tableName, double queryX, double queryY) {

		dbg("executeQuery(" + tableName + "," + queryX + "," +queryY + ")");
		byte[] requestPacket = makeRequestPacket(tableName, queryX, queryY);
		
		Socket sock = getConnection();
		if ( sock == null )
			return null;
		
		String[] result = null;
		BufferedInputStream inStream = null;
		BufferedOutputStream outStream = null;
		try {
			inStream = new BufferedInputStream(sock.getInputStream());
			outStream = new BufferedOutputStream(sock.getOutputStream());
			if ( sendRequestPacket(outStream, requestPacket) ) {
				result = recvResponsePacket(inStream);
			}
		}
		catch ( Exception e ) {
			dbgExcept(e);
			return null;
		}
		finally {
			if ( inStream != null )
				try { inStream.close(); } catch ( Exception e ) {};
			if ( outStream != null )
				try { outStream.close(); } catch ( Exception e ) {};
			// Closed in finally so the socket is released even when opening a stream or parsing
			// the reply fails.
			try { sock.close(); } catch ( Exception e ) {};
		}
		
		return result;
	}
	
	/**
	 * 지역정보 조회 서버에 Connect
	 * @return : Socket객체 or null(Error)
	 */
	Socket getConnection() {
		Socket s;
		dbg("connect : [" + _serverIP + "," + _serverPort + "] Timeout[" + _timeout + "]");
		SocketAddress addr = new InetSocketAddress(_serverIP, _serverPort);
		
		try {
			s = new Socket();
			s.connect(addr, _timeout);
			// Reuses the connect timeout for reads, so a stalled server makes readFully throw
			// inside recvResponsePacket, which then returns null.
			s.setSoTimeout(_timeout);
			return s;
		}
		catch ( Exception e ) {
			dbgExcept(e);
			return null;
		}
	}
	
	byte[] makeRequestPacket(String tableName, double queryX, double queryY) {
		// Fills 32 header bytes plus an 80-byte body (two doubles and a 64-byte table name), 112
		// in all, but buf.array() returns the whole backing array, so 256 bytes are sent with zero
		// padding after them.
		ByteBuffer buf = ByteBuffer.allocate(256);
		buf.order(ByteOrder.BIG_ENDIAN);
		
		buf.put("EM2A".getBytes());				// 헤더
		buf.putInt(0);									// 길이
		buf.putInt(4000);							// 커맨드
		buf.putInt(501);								// 서브커맨드
		buf.putInt(80);								// 바디길이
		
		buf.putInt(0);									// 결과코드
		buf.putInt(0);									// 처리건수
		buf.putInt(0);									// PDS파일번호
		
		buf.putDouble(queryX);						// queryX
		buf.putDouble(queryY);						// queryY
		byte[] tbName = tableName.getBytes();
		// Keeps the name field at exactly 64 bytes: longer names are cut to 64, and a 3-byte name
		// gets 61 zero bytes after it.
		if ( tbName.length >= 64 )
			buf.put(tbName, 0, 64);
		else {
			buf.put(tbName, 0, tbName.length);
			byte[] remainBytes = new byte[64 - tbName.length];
			buf.put(remainBytes, 0, remainBytes.length);
		}
		buf.flip();
		return buf.array();
	}

	boolean sendRequestPacket(BufferedOutputStream o, byte[] packet) {
		try {
			o.write(packet, 0, packet.length);
			o.flush();
			return true;
		}
		catch ( Exception e ) {
			dbgExcept(e);
			return false;
		}
	}

	String[] recvResponsePacket(BufferedInputStream in) {
		String[] ret = null;
		// The header is 32 bytes, but only its first 20 bytes (tag, total length, command,
		// subcommand, body length) are parsed.
		byte[] hdrBuf = new byte[32];
		ByteBuffer buf = ByteBuffer.allocate(1024);

		try {
			new DataInputStream(in).readFully(hdrBuf);
			buf.put(hdrBuf);
			buf.flip();

			buf.order(ByteOrder.BIG_ENDIAN);
			byte[] headerString = new byte[4];
			buf.get(headerString);	// skip header
			buf.getInt();			// skip total length
			int command = buf.getInt();
			int subcommand = buf.getInt();
			int datalen = buf.getInt();
			dbg("Receive [" + command + "," + subcommand + "] Len=" + datalen);
			
			// Resets the position to 0 and the limit to 1024, so the body read into the backing
			// array is parsed from its start; a datalen above 1024 makes readFully throw, and the
			// method returns null.
			buf.clear();
			// Unlike the header, the body fields are little-endian.
			buf.order(ByteOrder.LITTLE_ENDIAN);
			new DataInputStream(in).readFully(buf.array(), 0, datalen);

			int resultCode = buf.getInt();
			int resultCount = buf.getInt();
			// The result code and count are only logged, and the names are parsed whatever their
			// values.
			dbg("ResultCode=" + resultCode + " , resultCount=" + resultCount);
			
			ret = new String[5];
			byte[] nameBuf = new byte[10];
			int idx = 0;

			buf.get(nameBuf);		// LEGAL_DONG_CODE
			ret[idx++] = new String(nameBuf, 0, 10);
			
			// Each length is one signed byte, so a value above 127 reads as negative, the array
			// allocation throws, and the method returns null.
			int doLen = buf.get();
			int siLen = buf.get();
			int dongLen = buf.get();
			int riLen = buf.get();
			
			nameBuf = new byte[doLen];
			// The names follow each other with no gaps: DO starts at body offset 22 (4+4+10+4), so
			// with doLen 6, SI starts at 28.
			buf.get(nameBuf);		// DO
			ret[idx++] = new String(nameBuf, 0, doLen, _charset);

			nameBuf = new byte[siLen];
			buf.get(nameBuf);		// SI
			ret[idx++] = new String(nameBuf, 0, siLen, _charset);

			nameBuf = new byte[dongLen];
			buf.get(nameBuf);		// DONG
			ret[idx++] = new String(nameBuf, 0, dongLen, _charset);

			nameBuf = new byte[riLen];
			buf.get(nameBuf);		// RI
			ret[idx++] = new String(nameBuf, 0, riLen, _charset);
			
			dbg("Code/Do/Si/Dong/Ri = " + ret[0] + "," + ret[1] + "," + ret[2] + "," + ret[3] + "," + ret[4]);
			return ret;
		}
		catch ( Exception e ) {
			dbgExcept(e);
			return null;
		}
	}

}
