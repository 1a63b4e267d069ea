import java.io.DataInputStream;
import java.io.IOException;

/**
 * One tileset: an image holding its tiles one under another, all the same size. The stream
 * (big-endian) holds short tile count, short width, short height, then per tile the short y of
 * its top in the image and a byte transform (0 to 7, as Sprite's) it is drawn with.
 */
public final class Effect {
    /**
     * Not read from the stream; it stays null until set from outside.
     */
    public GameEngine image;
    public int tileCount;
    public int width;
    public int height;
    public short[] tileTop;
    public byte[] tileTransform;

    public Effect(DataInputStream in) throws IOException {
        // The counts are signed shorts, so a count above 32767 reads as negative and the array
        // creation below throws NegativeArraySizeException.
        tileCount = in.readShort();
        width = in.readShort();
        height = in.readShort();
        tileTop = new short[tileCount];
        tileTransform = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tileTop[i] = in.readShort();
            tileTransform[i] = in.readByte();
        }
    }
}
