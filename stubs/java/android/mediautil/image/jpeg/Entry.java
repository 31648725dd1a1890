package android.mediautil.image.jpeg;

/**
 * Stand-in for the mediautil library's Entry: the values of one EXIF tag.
 */
public class Entry {
	private Object[] values;

	public Entry(Object[] values) {
		this.values = values;
	}

	public Object getValue(int i) {
		return values[i];
	}
}
