/*
 * Buffers reads from an InputStream in a 1024-byte array, doubled whenever a refill finds it full,
 * and hands out single bytes, fixed-size chunks and lines. position marks the next unread byte and
 * dataleft how many unread bytes follow it. Every read method advances both together. When too
 * few bytes are buffered, a method calls readMoreData, which moves the unread bytes to the front
 * and fills the free space. Hitting end of stream during a refill throws IOException.
 */
package oracle.onc;

import java.io.IOException;
import java.io.InputStream;

public class InputBuffer {

	private InputStream 	istr;
	private byte[] 				buffer;
	private int						dataleft;
	private int						position;

	private final static int		BUFFERSIZE = 1024;


	protected InputBuffer( InputStream istr) {

		this.istr				= istr;
		this.buffer			= new byte[BUFFERSIZE];

		this.position		= 0;
		this.dataleft		= 0;
	}


	/**
	 * Copies num bytes into the start of b. A request larger than the buffer drains what is
	 * buffered, then reads straight from the stream into b, and returns -1 if the stream ends
	 * first. A smaller request refills the buffer until num bytes are present.
	 */
	protected int getBytes(byte[] b, int num)
	throws IOException{
		int bytesread = 0;

		if(dataleft >= num){
			System.arraycopy(buffer,position,b,0,num);
			dataleft-=num;
			position+=num;
			bytesread = num;
		}else{
			if(num > BUFFERSIZE){
				bytesread = 0;
				int iter;
				int bytesleft = num;
				boolean streamend = false;
			
				if(dataleft > 0){
					System.arraycopy(buffer,position,b,0,dataleft);
					bytesread += dataleft;
					bytesleft -= dataleft;
				}
				dataleft = 0;
				position = 0;
				while(!streamend && bytesleft > 0){
					iter = istr.read(b,bytesread,bytesleft);
					if(iter > 0){
						bytesread+= iter;
						bytesleft-=iter;
					}else{
						streamend = true;
					}
				}
	
				if(streamend){
					bytesread = -1;
				}else{
					bytesread = num;
				}
			}else{

				while(dataleft < num){
					readMoreData();
				}
				System.arraycopy(buffer,position,b,0,num);
				dataleft-=num;
				position+=num;
				bytesread = num;
			}
		}
		return bytesread;
	}


	protected byte getByte()
	throws IOException{
		byte rbyte = '\0';

		while(dataleft == 0){
			readMoreData();
		}
		rbyte = buffer[position];
		dataleft--;
		position++;

		return rbyte;
	}

	/**
	 * Advances past num bytes without copying, refilling first when fewer are buffered.
	 */
	protected int skipBytes(int num)
	throws IOException{
		int bytesread = 0;
		if(dataleft >= num){
			dataleft-=num;
			position+=num;
			bytesread = num;
		}else{
			while(dataleft < num){
				readMoreData();
			}
			dataleft-=num;
			position+=num;
			bytesread = num;
		}
		return bytesread;
	}
	/**
	 * Returns the bytes before the next '\r' as a string, or null for an empty line. When no '\r'
	 * is buffered, it refills and rescans from the start. Skipping stringoffset+2 consumes the
	 * '\r' and the byte after it.
	 */
	protected String getNextString()
	throws IOException{
		int stringoffset = 0;

		String rstring = null;

		boolean found = false;

		while(stringoffset < dataleft && !found){
			if(buffer[position+stringoffset] == '\r'){
				found = true;
			}else{
				stringoffset++;
			}
		}
		
		if(stringoffset == dataleft){
			readMoreData();
			rstring = getNextString();
		}else{
			if(stringoffset > 0){
				byte[] sbuffer = new byte[stringoffset];
				System.arraycopy(buffer,position,sbuffer,0,stringoffset);
				rstring = new String(sbuffer);
			}
			skipBytes(stringoffset+2);
		}
		return rstring;

	}
	/**
	 * Moves unread bytes to index 0 through a temporary copy, grows a full buffer, then reads into
	 * the space after them. A read of 0 bytes leaves dataleft unchanged, and the callers' loops
	 * call again.
	 */
	private void readMoreData()
	throws IOException{

		int iter = 0;

		if(position > 0){	// Position the data at the begining of the byte[]
			if(dataleft > 0){
				byte[] tbytes = new byte[dataleft];
				System.arraycopy(buffer,position,tbytes,0,dataleft);
				System.arraycopy(tbytes,0,buffer,0,dataleft);
			}
		}
		position = 0;
		// A full buffer holds a line or a skip longer than itself; it doubles, so the read has
		// room for more.
		if(dataleft == buffer.length){
			buffer = java.util.Arrays.copyOf(buffer, buffer.length*2);
		}
		iter = istr.read(buffer,dataleft,buffer.length-dataleft);
		if(iter > 0){
			dataleft+=iter;
		}else if(iter == -1){
			throw new IOException("End of stream encountered");
		}
	}

	/**
	 * Debug dump of each unread byte with its buffer index, written to ONS.outstream.
	 */
	protected void print(){
		int i=0;

		for(i=0;i<dataleft;i++){
			ONS.outstream.println("buffer["+(position+i)+"] = "+(char)buffer[position+i]);
		}
	}

	/** 
	* Reads a line of input;assumes that the lines are separated by \n (new line).
	**/
	protected String getNextLine()
	throws IOException{
		// With "ab\ncd" buffered at position 0, stringoffset stops at 2, "ab" is returned and 3
		// bytes are skipped, leaving "cd". An empty line yields an empty string, not null.
		int stringoffset = 0;

		String rstring = null;

		boolean found = false;

		while(stringoffset < dataleft && !found){
			if(buffer[position+stringoffset] == '\n'){
				found = true;
			}else{
				stringoffset++;
			}
		}
		
		if(stringoffset == dataleft){
			readMoreData();
			rstring = getNextLine();
		}else{
			if(stringoffset > 0){
				byte[] sbuffer = new byte[stringoffset];
				System.arraycopy(buffer,position,sbuffer,0,stringoffset);
				rstring = new String(sbuffer);
			}else{
				rstring = new String("");
			}
			skipBytes(stringoffset+1);
		}
		return rstring;

	}
}
