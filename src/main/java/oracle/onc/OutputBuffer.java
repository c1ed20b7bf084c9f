/*
 * Write-side twin of InputBuffer: collects bytes in a 1024-byte array and writes them to the
 * OutputStream when the array is full and at flush. position marks the next free byte.
 */
package oracle.onc;

import java.io.IOException;
import java.io.OutputStream;

public class OutputBuffer {

	private OutputStream 	ostr;
	private byte[] 				buffer;
	private int						position;

	private final static int		BUFFERSIZE = 1024;


	protected OutputBuffer( OutputStream ostr) {

		this.ostr				= ostr;
		this.buffer			= new byte[BUFFERSIZE];

		this.position		= 0;
	}


	/**
	 * Copies the first num bytes of b, writing out the buffer each time it fills.
	 */
	protected void putBytes(byte[] b, int num)
	throws IOException{
		int offset = 0;

		while(num > 0){
			if(position == BUFFERSIZE){
				writeData();
			}
			int chunk = Math.min(num, BUFFERSIZE-position);
			System.arraycopy(b,offset,buffer,position,chunk);
			position+=chunk;
			offset+=chunk;
			num-=chunk;
		}
	}


	protected void putByte(byte b)
	throws IOException{

		if(position == BUFFERSIZE){
			writeData();
		}
		buffer[position] = b;
		position++;
	}

	/**
	 * Puts the string's bytes in the platform default charset, the one InputBuffer reads with.
	 */
	protected void putString(String s)
	throws IOException{
		byte[] sbytes = s.getBytes();

		putBytes(sbytes,sbytes.length);
	}

	/**
	 * Writes out what is buffered and flushes the stream.
	 */
	protected void flush()
	throws IOException{

		writeData();
		ostr.flush();
	}

	private void writeData()
	throws IOException{

		if(position > 0){
			ostr.write(buffer,0,position);
		}
		position = 0;
	}
}
