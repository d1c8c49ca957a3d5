//
//     Reports messages on standard output, marked with its owner's name.
//

public
class KissMessage {
    private String name;

    public
    KissMessage(String name) {
	this.name = name;
    }

    public void set(String s) {
	System.out.print(name+": "+s);
    }
}
