import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * One layer of a mission's map, read from the mission stream (big-endian, pixels):
 * type 1, tiles: short columns, short rows, then a byte per cell, row by row, a tile number
 * across the tilesets in order, 255 for none; cells are GameEngine.cellWidth by cellHeight;
 * type 2, actors: short count, then per actor short type, short x, short y and a byte of flags
 * (bit 0: friendly); the actors are created on this layer;
 * type 3, blocking: short count, then per segment short x0, y0, x1, y1. Its outside is to the left
 * going from the first point to the second, so a box drawn clockwise on screen blocks from outside.
 */
public final class Layer {
    public int type;
    public boolean enabled = true;
    private int index;
    private int columns;
    private int rows;
    private byte[] cells;
    // segment ends and outward normals, in fixed point
    private int[][] starts;
    private int[][] ends;
    private int[][] normals;

    public Layer(DataInputStream in) throws IOException {
        type = 1;
        columns = in.readShort();
        rows = in.readShort();
        // One byte per cell, row by row, so cell (column, row) is at row * columns + column.
        cells = new byte[columns * rows];
        in.readFully(cells);
    }

    public Layer(int index) {
        type = 2;
        this.index = index;
    }

    public Layer(DataInputStream in, int type) throws IOException {
        this.type = type;
        int count = in.readShort();
        starts = new int[count][2];
        ends = new int[count][2];
        normals = new int[count][2];
        for (int i = 0; i < count; i++) {
            // Shifting by 10 turns pixels into fixed point with 10 fraction bits: 3 pixels become
            // 3072.
            starts[i][0] = in.readShort() << 10;
            starts[i][1] = in.readShort() << 10;
            ends[i][0] = in.readShort() << 10;
            ends[i][1] = in.readShort() << 10;
            // The normal is (dy, -dx), the left side of the segment on screen. For (0,0) to (4,0)
            // it is (0, -4096) before normalizing, pointing up.
            normals[i][0] = ends[i][1] - starts[i][1];
            normals[i][1] = starts[i][0] - ends[i][0];
            GameEngine.normalize(normals[i], normals[i]);
        }
    }

    // the actors of a type 2 layer
    public void load(DataInputStream in) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            int kind = in.readShort();
            int x = in.readShort() << 10;
            int y = in.readShort() << 10;
            // The layer index goes in as a byte, so an index above 127 turns negative.
            Actor actor = Actor.create(kind, x, y, (byte) index, (byte) 0);
            // The flags byte is read after the actor is made, and only bit 0 is used.
            actor.friendly = (in.readByte() & 1) != 0;
        }
    }

    /**
     * The three setters below all set the same flag; each layer type reads it in its own way.
     */
    public void setTilesShown(boolean on) {
        enabled = on;
    }

    public void setSpawning(boolean on) {
        enabled = on;
    }

    public void setBlocking(boolean on) {
        enabled = on;
    }

    public boolean isActive() {
        return enabled;
    }

    // the tiles in view
    public void draw(Graphics g) {
        if (cells == null) {
            return;
        }
        // splitTileNumber fills this; tile[0] is -1 for an empty cell.
        byte[] tile = new byte[2];
        int cellWidth = GameEngine.cellWidth;
        int cellHeight = GameEngine.cellHeight;
        // The last column and row are clamped to the map, and the first ones are clamped to 0
        // below, so a view that reaches past the map edge never indexes outside cells.
        int lastColumn = Math.min(columns - 1, GameEngine.viewRight / cellWidth);
        int lastRow = Math.min(rows - 1, GameEngine.viewBottom / cellHeight);
        for (int row = Math.max(0, GameEngine.viewTop / cellHeight); row <= lastRow; row++) {
            for (int column = Math.max(0, GameEngine.viewLeft / cellWidth); column <= lastColumn; column++) {
                // The mask makes the byte unsigned, so 255 arrives as 255, not as -1.
                GameEngine.splitTileNumber(cells[row * columns + column] & 0xff, tile);
                if (tile[0] != -1) {
                    GameEngine.drawTile(g, (short) (column * cellWidth - GameEngine.viewLeft),
                            (short) (row * cellHeight - GameEngine.viewTop), tile[0], tile[1]);
                }
            }
        }
    }

    /**
     * Line of sight: 1 when the line from one point to the other crosses a segment, else 0.
     */
    public int collide(int[] from, int[] to, int[] out) {
        // Only type 3 layers have segments; the other layers always return 0.
        for (int i = 0; starts != null && i < starts.length; i++) {
            if (GameEngine.segmentsIntersect(starts[i], ends[i], from, to, out)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Moves a box (left, top, right, bottom from its position) from one point towards the other
     * and stops it at the first segment it meets, then lets it slide along that segment. to is
     * set to where the box ends. Returns 0 when nothing is met, 1 when it slides, 2 when it
     * stops. times[0] is where along the move the first contact was, 1024 being all of it.
     */
    public int collide(int[] from, int[] to, int[] box, int[] times) {
        // This is a copy, so the caller's from is never changed.
        int[] start = {from[0], from[1]};
        int[] hit = new int[1];
        int result = 0;
        // It makes at most two passes. The first contact makes the box slide, and a second contact
        // while sliding stops it where it is.
        while (starts != null && result < 2) {
            int nearest = Integer.MAX_VALUE;
            int segment = -1;
            for (int i = 0; i < starts.length; i++) {
                if (GameEngine.findEarliestHit(starts[i], ends[i], start, to, box, hit, normals[i]) && hit[0] < nearest) {
                    nearest = hit[0];
                    segment = i;
                }
            }
            if (segment == -1) {
                break;
            }
            // times[0] is set only on the first contact and is left as it was when nothing is met.
            if (result == 0) {
                times[0] = nearest;
            }
            // back off an eighth of the move from the contact
            int fraction = Math.max(nearest - 128, 0);
            int[] rest = {to[0] - start[0], to[1] - start[1]};
            // The product overflows int once a move reaches 2048 pixels, since 2^21 * 2^10 is
            // 2^31.
            start[0] += rest[0] * fraction >> 10;
            start[1] += rest[1] * fraction >> 10;
            rest[0] -= rest[0] * fraction >> 10;
            rest[1] -= rest[1] * fraction >> 10;
            if (++result == 2) {
                to[0] = start[0];
                to[1] = start[1];
            } else {
                // Removes the part of the rest of the move that goes along the segment's normal,
                // so what is left runs along the segment.
                int into = GameEngine.dot(rest, normals[segment]);
                to[0] = start[0] + rest[0] - (normals[segment][0] * into >> 10);
                to[1] = start[1] + rest[1] - (normals[segment][1] * into >> 10);
            }
        }
        return result;
    }
}
