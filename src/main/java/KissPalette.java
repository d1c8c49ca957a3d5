//
//     One palette file: up to 10 colour groups.
//

public
class KissPalette {
    int colors;			// colours per group
    int index;			// palette number in the cnf
    byte r[][];			// [group][colour]
    byte g[][];
    byte b[][];
}
