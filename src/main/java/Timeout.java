/**
 * Callback that Timer calls each time its period runs out.
 */
public interface Timeout{
	public void timeout();
}
