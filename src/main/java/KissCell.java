import java.awt.Image;

//
//     One cell of the cnf: a '#' line.
//

public
class KissCell {
    int mark;			// object number
    int fix;			// fix value
    String name;		// cel file name
    int palno;			// palette number
    boolean setflag[] = new boolean[10];	// sets the cell appears in
    int transparency;

    CellProducer p;
    Image img;
    int width;
    int height;
    int ofsx;
    int ofsy;
    boolean unmap;
}
