import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.gr.java_conf.dangan.util.lha.LhaHeader;
import jp.gr.java_conf.dangan.util.lha.LhaInputStream;

//
//     Reads an LZH archive entry by entry, as java.util.zip.ZipInputStream
//     does: after getNextEntry, reads give that entry's bytes and -1 at its end.
//     The decoding is libjlha's.
//

public
class LZHInputStream extends FilterInputStream {

    public
    LZHInputStream(InputStream in) {
	super(new LhaInputStream(in));
    }

    public LZHEntry getNextEntry() throws IOException {
	LhaHeader h = ((LhaInputStream)in).getNextEntry();
	return h == null ? null : new LZHEntry(h.getPath());
    }
}
