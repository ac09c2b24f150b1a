package kroppeb.stareval.function;

/**
 * Carries one computed value out of a call; only the field of the value's type is filled.
 */
public class FunctionReturn {
	public boolean booleanReturn;
	public int intReturn;
	public float floatReturn;
	public Object objectReturn;
}
