import java.io.IOException;

/*
 * A cell file that can not be decoded.
 */
public class CellException extends IOException {
	public CellException(String s) {
		super(s);
	}
}
