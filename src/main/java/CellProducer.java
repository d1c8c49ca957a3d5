import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/*
 * This is very closely tied to the underlying code... more cheesy than i
 * care to admit, but it does work....
 */
public class CellProducer implements ImageProducer,Cloneable {
	private InputStream in;
	public int bitcount;
	public int width;
	public int height;
	public int xoffset;
	public int yoffset;
	public int[] pixels;
	public byte[] bpixels;
	ColorModel colorModel = ColorModel.getRGBdefault();
	ImageConsumer consumer;
	// Header layout (32 bytes, little endian):
	// 0  magic number; size 4
	// 5  byte bits per pixel;
	// 8  short width; unsigned
	//10  short height; unsigned
	//12  short xoffset; unsigned
	//14  short yoffset; unsigned

	public CellProducer(InputStream in) {
		this.in = in;
	}
	public synchronized void addConsumer(ImageConsumer ic) {
		consumer = ic;
		
		produce();
		consumer = null;
		
	}
    /**
	 * Clone this <code>CellProducer</code>.
	 */
	public Object clone() {
		try {
		return super.clone();
		} catch(CloneNotSupportedException e) {
		// this shouldn't happen, since we are Cloneable
	            throw new InternalError();
		}
	}
	  protected int getIntLH(byte[] b) {
	    return (ubyte(b[3]) << 24) | 
	  	 (ubyte(b[2]) << 16) | 
	  	 (ubyte(b[1]) << 8) | 
		 ubyte(b[0]);
	  }
	  protected int getIntLH(byte[] b,int off) {
	    return (ubyte(b[off+3]) << 24) | 
	  	 (ubyte(b[off+2]) << 16) | 
	  	 (ubyte(b[off+1]) << 8) | 
		 ubyte(b[off+0]);
	  }
	  protected int getShortLH(byte[] b) {
	    return (ubyte(b[1]) << 8) | 
		 ubyte(b[0]);
	  }
	  protected int getShortLH(byte[] b,int off) {
	    return (ubyte(b[off+1]) << 8) | 
		 ubyte(b[off+0]);
	  }
	public void init() throws IOException {
		InputStream lin = new BufferedInputStream(in);

		byte[] hdr = new byte[32];
		
		//check the "Magic number" first, then we'll worry about anything else.....
		readFully(lin,hdr,0,4);
		int magicnum = 0x5353694B; /* "KiSS" in Intel byte order; */
		if(getIntLH(hdr) == magicnum) {
			readFully(lin,hdr,4,hdr.length-4);
		
		bitcount = hdr[5];
		
		width = getShortLH(hdr,8);
		height = getShortLH(hdr,10);
		xoffset = getShortLH(hdr,12);
		yoffset = getShortLH(hdr,14);
		} else {
			// old style format without the extended header
			bitcount = 4;
			width =getShortLH(hdr);
			height=getShortLH(hdr,2);
			yoffset=0;
			xoffset=0;

			// Large images are not expected in the old style format
			if(width>640 || height>400) {
				throw new CellException("Old format too large");
			}
		}
			
		int o=0;
		int end;
		byte[] bbuf;
		int x,y;
		switch(bitcount) {
		case 4:
			bpixels = new byte[width*height];
			bbuf = new byte[(width+1)/2];
			for(y=0;y < height;y++) {
				readFully(lin,bbuf);
				end = bbuf.length;
				// with an odd width the last byte holds only one pixel
				if((width&1) != 0) {
					end--;
				}
				for(x=0;x<end;x++) {

					bpixels[o++]    = (byte)((bbuf[x]>>4)&0x0f);
					bpixels[o++]    = (byte)((bbuf[x]   )&0x0f);
				}
				if((width&1) != 0) {
					bpixels[o++] = (byte)((bbuf[x]>>4)&0x0f);
				}
			
			}
			break;
		case 8:
			bpixels = new byte[width*height];
			bbuf = new byte[width];
			for(y=0;y < height;y++) {
				readFully(lin,bbuf);
				for(end = bbuf.length,x=0;x<end;x++) {
					bpixels[o++]    = bbuf[x];
				}

			}
			break;
		case 32:
			pixels = new int[width*height];
			bbuf = new byte[width*4];
			for(y=0;y < height;y++) {
				readFully(lin,bbuf);
				for(end = bbuf.length,x=0;x<end;x += 4) {
					pixels[o++]    = getIntLH(bbuf,x);
				}
			}
			break;
		default:
			throw new CellException("Unsupported bit count");
		}

		// Destroy the stream, make sure it aint used again
		in = null;
		
	}

	public synchronized boolean isConsumer(ImageConsumer ic) {
		return ic == consumer;
	}
	private void produce() {
		ImageConsumer ic = consumer;
		if(ic == null)
			return;
		
		ic.setDimensions(width,height);
		ic.setProperties(new Hashtable());
		ic.setColorModel(colorModel);
		ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT|
			ImageConsumer.COMPLETESCANLINES|
			ImageConsumer.SINGLEPASS|
			ImageConsumer.SINGLEFRAME);
		if(bitcount==32) {
			ic.setPixels(0,0,width,height,colorModel,pixels,0,width);
		} else {
			ic.setPixels(0,0,width,height,colorModel,bpixels,0,width);
		}
       	ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}
	public static int ubyte(byte b) {
		return (b>=0)?b:(256+b);
	}

	/*
	 * These functions are missing in java.io.InputStream
	 */
	protected int readFully(InputStream in,byte[] buffer) throws IOException {
		return readFully(in,buffer,0,buffer.length);
	}
	protected int readFully(InputStream in,byte[] buffer,int off,int len) throws IOException {
		int l = 0;
		for(l=0;l < len;) {
			int rd = in.read(buffer,off+l,len-l);
			if(rd < 0) {
				return (l==0)?-1:l;
			}
			l += rd;
		}
		return l;
	}

	public synchronized void removeConsumer(ImageConsumer ic) {
		if(ic == consumer)
			consumer = null;
	}
	public void requestTopDownLeftRightResend(ImageConsumer ic) {

		// not implemented
	}
	/**
	* Normally the ColorModel can be not given from this class, but here,
	* where this might be used to interactively change the colour mapping
	* this can be given.
	*/
	public void setColorModel(ColorModel c) {		// hack hack hack
		colorModel = c;
	}
	public void startProduction(ImageConsumer ic) {
		addConsumer(ic);
	}
}
