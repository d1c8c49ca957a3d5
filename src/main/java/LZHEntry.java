//
//     One entry of an LZH archive.
//

public
class LZHEntry {
    public String filename;

    public
    LZHEntry(String filename) {
	this.filename = filename;
    }
}
