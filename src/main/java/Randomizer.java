/*
 * Picks a random int from low up to high minus one; equal bounds return low.
 */
import java.util.Random;

public final class Randomizer {

	private static Random random = new Random();

	public final static int between(int low, int high) {
		if (low == high) {
			return low;
		} else {
			return low + Math.abs(random.nextInt() % (high - low));
		}
	}
}
