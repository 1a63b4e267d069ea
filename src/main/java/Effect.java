import java.io.DataInputStream;
import java.io.IOException;

/**
 * One tileset: an image holding its tiles one under another, all the same size. The stream
 * (big-endian) holds short tile count, short width, short height, then per tile the short y of
 * its top in the image and a byte transform (0 to 7, as Sprite's) it is drawn with.
 */
public final class Effect {
    public GameEngine image;
    public int frameCount;
    public int width;
    public int height;
    public short[] frameTop;
    public byte[] frameTransform;

    public Effect(DataInputStream in) throws IOException {
        frameCount = in.readShort();
        width = in.readShort();
        height = in.readShort();
        frameTop = new short[frameCount];
        frameTransform = new byte[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameTop[i] = in.readShort();
            frameTransform[i] = in.readByte();
        }
    }
}
