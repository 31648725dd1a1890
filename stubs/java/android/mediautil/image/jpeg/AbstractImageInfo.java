package android.mediautil.image.jpeg;

/**
 * Stand-in for the mediautil library's AbstractImageInfo: the metadata read from a JPEG file.
 */
public abstract class AbstractImageInfo<F> {
}
