/*
 * Builds the game's binary resource files from text descriptions and writes each one into
 * src/main/resources under a hexadecimal name. main runs the steps in a fixed order. The two
 * string packs come first because strings adds every character above '~' to the shared EXTRA_CHARS
 * set, and screens later reads that set to give those characters glyphs in the font. Text input
 * passes through lines, which drops comments and blank lines. Packs are built as id-to-bytes
 * TreeMaps, so writePack emits their entries in ascending id order. Single resources go straight
 * through write, and every multi-byte value is big-endian through DataOutputStream.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources from the descriptions beside this file:
 * strings.txt, strings-fr.txt, scripts.txt, sprites.txt and missions.txt. Run from the project's root:
 * java -Djava.awt.headless=true data/Generate.java
 */
public class Generate {
    /**
     * A component's index in this array is the property number its actions are written with, and
     * COMPONENT_ARGS is read at the same index, so reordering either array renumbers or misreads
     * every component action.
     */
    private static final String[] COMPONENTS = {"keep-in-view", "leader", "keep-slot", "carry", "aim", "box", "attach",
            "animate", "move", "face", "timer", "health", "layer", "weapon", "flight", "partner", "hud", "sprite"};
    // arguments each component's set-up reads: its parameter count less one
    private static final int[] COMPONENT_ARGS = {0, 4, 0, 1, 4, 3, 4, 4, 3, 3, 3, 5, 1, 5, 7, 2, 0, 4};
    /**
     * Maps a script command's name to {property number, argument count}; every property number
     * here is 18 or more, above the component indexes 0 to 17.
     */
    private static final Map<String, int[]> COMMANDS = new HashMap<>();
    /**
     * Set in main before any writer runs; write resolves every file name against it.
     */
    private static File out;
    // the characters past '~' that the language packs use, given glyphs after the ASCII ones
    private static final Set<Character> EXTRA_CHARS = new TreeSet<>();

    static {
        COMMANDS.put("sound", new int[]{18, 1});
        COMMANDS.put("set-active", new int[]{19, 1});
        COMMANDS.put("dialog", new int[]{21, 6});
        COMMANDS.put("steer", new int[]{23, 3});
        COMMANDS.put("trigger-on", new int[]{29, 0});
        COMMANDS.put("trigger-off", new int[]{30, 0});
        COMMANDS.put("release", new int[]{31, 0});
        COMMANDS.put("mission-failed", new int[]{33, 0});
        COMMANDS.put("mission-complete", new int[]{34, 0});
        COMMANDS.put("tell", new int[]{44, 2});
        COMMANDS.put("spawn", new int[]{49, 8});
    }

    public static void main(String[] args) throws IOException {
        File data = new File("data");
        out = new File("src/main/resources");
        // Creates the folder and any missing parents so the writes below do not fail on a fresh
        // checkout; an existing folder is left as it is.
        out.mkdirs();
        // 0xd and 0xe are packs 13 and 14, the numbers the language list in pack 12 points at.
        strings(new File(data, "strings.txt"), 0xd);
        strings(new File(data, "strings-fr.txt"), 0xe);
        scripts(new File(data, "scripts.txt"));
        int images = sprites(new File(data, "sprites.txt"));
        missions(new File(data, "missions.txt"));
        // Must follow both strings calls, because the font it builds takes its extra glyphs from
        // EXTRA_CHARS.
        screens();
        sounds();
        // pack 12: no resource aliases, then the language list (English, its pack is 13; French, 14),
        // and the empty preload list
        Map<Integer, byte[]> pack = new TreeMap<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(0);
        // The language count, which must match the code, name and pack-number triples that follow.
        o.writeByte(2);
        o.writeUTF("en");
        o.writeUTF("English");
        o.writeInt(13);
        o.writeUTF("fr");
        o.writeUTF("Français");
        o.writeInt(14);
        pack.put(0x1a0, bytes.toByteArray());
        pack.put(0x19f, new byte[]{0, 0});
        writePack(0xc, pack);
        System.out.println("wrote " + images + " sprite images and the packs to " + out);
    }

    /**
     * Only lines that start with "# ", lines that are just "#" and blank lines are dropped, so
     * "#x" or an indented "# note" is kept; kept lines are returned untrimmed.
     */
    private static List<String> lines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("# ") || line.trim().equals("#") || line.trim().isEmpty()) {
                continue;
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * Each line is "hexId = text", for example "1f = Hi\nthere" gives entry 31 with a real line
     * break, stored as UTF-8; a repeated id keeps the last line's text, and a line without '='
     * throws.
     */
    private static void strings(File file, int number) throws IOException {
        Map<Integer, byte[]> pack = new TreeMap<>();
        for (String line : lines(file)) {
            int equals = line.indexOf('=');
            String text = line.substring(equals + 1).trim().replace("\\n", "\n");
            for (char c : text.toCharArray()) {
                if (c > '~') {
                    EXTRA_CHARS.add(c);
                }
            }
            pack.put(Integer.parseInt(line.substring(0, equals).trim(), 16), text.getBytes(StandardCharsets.UTF_8));
        }
        writePack(number, pack);
    }

    /**
     * Reads "type", "script" and "on" lines into five flat tables (types, script offsets, events,
     * actions and an argument pool) and writes them as resource 1a3, linked by indexes rather than
     * pointers.
     */
    private static void scripts(File file) throws IOException {
        Map<Integer, int[]> types = new TreeMap<>();
        Map<Integer, String> typeScripts = new HashMap<>();
        List<String> names = new ArrayList<>();
        List<Integer> scriptOffsets = new ArrayList<>();
        List<int[]> events = new ArrayList<>();
        List<int[]> actions = new ArrayList<>();
        List<Integer> pool = new ArrayList<>();
        for (String line : lines(file)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("type")) {
                int type = Integer.parseInt(words[1]);
                // A type without a "parent" pair is written with parent -1.
                int parent = -1;
                for (int i = 2; i + 1 < words.length; i += 2) {
                    if (words[i].equals("parent")) {
                        parent = Integer.parseInt(words[i + 1]);
                    } else {
                        // Any key other than "parent" names the type's script; the key word itself
                        // is not stored.
                        typeScripts.put(type, words[i + 1]);
                    }
                }
                types.put(type, new int[]{parent});
            } else if (words[0].equals("script")) {
                names.add(words[1]);
                // A script's offset is the index of its first event, so its events run up to the
                // next script's offset.
                scriptOffsets.add(events.size());
            } else if (words[0].equals("on")) {
                // substring(3) skips "on ", and the limit of 2 keeps any later colon inside the
                // actions.
                String[] parts = line.trim().substring(3).split(":", 2);
                // Event numbers are stored less 57, so "on 60:" becomes event 3, paired with the
                // index of its first action.
                events.add(new int[]{Integer.parseInt(parts[0].trim()) - 57, actions.size()});
                for (String action : parts[1].split(";")) {
                    String[] w = action.trim().split("\\s+");
                    int property;
                    int count;
                    int component = java.util.Arrays.asList(COMPONENTS).indexOf(w[0]);
                    if (component != -1) {
                        property = component;
                        count = COMPONENT_ARGS[component];
                    } else if (COMMANDS.containsKey(w[0])) {
                        property = COMMANDS.get(w[0])[0];
                        count = COMMANDS.get(w[0])[1];
                    } else {
                        throw new IllegalArgumentException("unknown action " + w[0]);
                    }
                    // The argument count must match exactly, for example "timer 1 2" throws
                    // because timer reads 3.
                    if (w.length - 1 != count) {
                        throw new IllegalArgumentException(w[0] + " takes " + count + " arguments: " + action);
                    }
                    // Each action holds its property and the pool index of its first argument, and
                    // its arguments are appended after it in order.
                    actions.add(new int[]{property, pool.size()});
                    for (int i = 1; i < w.length; i++) {
                        pool.add(Integer.parseInt(w[i]));
                    }
                }
            }
        }
        // The table covers every id up to the highest type, so gaps are written as -1 entries; a
        // file with no types throws here.
        int typeCount = ((TreeMap<Integer, int[]>) types).lastKey() + 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(typeCount);
        o.writeShort(names.size());
        o.writeShort(events.size());
        o.writeShort(actions.size());
        o.writeShort(pool.size());
        for (int type = 0; type < typeCount; type++) {
            o.writeShort(types.containsKey(type) ? types.get(type)[0] : -1);
            // The script is found by name, so an unknown name is written as -1, the same as a type
            // with no script.
            o.writeShort(typeScripts.containsKey(type) ? names.indexOf(typeScripts.get(type)) : -1);
        }
        for (int offset : scriptOffsets) {
            o.writeShort(offset);
        }
        for (int[] event : events) {
            o.writeShort(event[0]);
            o.writeShort(event[1]);
        }
        for (int[] action : actions) {
            o.writeShort(action[0]);
            o.writeShort(action[1]);
        }
        for (int value : pool) {
            // Values are written as shorts, so anything outside the 16-bit range wraps.
            o.writeShort(value);
        }
        write("1a3", bytes.toByteArray());
    }

    /**
     * Returns the number of sprite images.
     */
    private static int sprites(File file) throws IOException {
        // Lines are "image", "record" and "group" headers, and any other line belongs to the most
        // recent group, so such a line must follow a "group" line.
        Map<Integer, byte[]> pack = new TreeMap<>();
        // Record indexes must lie from 0 to 21.
        int[][] records = new int[22][];
        Map<Integer, List<String>> groups = new TreeMap<>();
        List<String> group = null;
        int images = 0;
        for (String line : lines(file)) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("image")) {
                int index = Integer.parseInt(w[1]);
                // Image n becomes entry 0x1b2 + n of pack 9, as a solid PNG of the given width,
                // height and hex colour.
                pack.put(0x1b2 + index, png(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4], 16)));
                // The count is the highest index plus one, so skipped indexes still count.
                images = Math.max(images, index + 1);
            } else if (w[0].equals("record")) {
                records[Integer.parseInt(w[1])] = new int[]{w[2].equals("none") ? -1 : Integer.parseInt(w[2], 16),
                        Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])};
            } else if (w[0].equals("group")) {
                group = new ArrayList<>();
                groups.put(Integer.parseInt(w[1]), group);
            } else {
                group.add(line.trim());
            }
        }
        writePack(9, pack);
        // /1aa: three empty palette patches, the image counts of packs 9 to 11, the sprites (image,
        // no palette), the image entries (sprite, transform, a spare byte), the rectangle records, no key pairs
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(images);
        o.writeShort(0);
        o.writeShort(0);
        // Sprite i points at image i while i < images and at image 0 beyond that, up to the fixed
        // 165 sprites.
        for (int sprite = 0; sprite < 165; sprite++) {
            o.writeShort(sprite < images ? sprite : 0);
            o.writeByte(-1);
        }
        // The same pattern fills the fixed 236 image entries.
        for (int entry = 0; entry < 236; entry++) {
            o.writeShort(entry < images ? entry : 0);
            o.writeByte(0);
            o.writeByte(0);
        }
        for (int[] record : records) {
            // Records with no line are written as id -1 with zeros, so all 22 are always present.
            record = record == null ? new int[]{-1, 0, 0, 0} : record;
            o.writeInt(record[0]);
            o.writeShort(record[1]);
            o.writeShort(record[2]);
            o.writeByte(record[3]);
        }
        o.writeShort(0);
        write("1aa", bytes.toByteArray());
        for (Map.Entry<Integer, List<String>> entry : groups.entrySet()) {
            // Group n is written as file 0x1ab + n, for example group 2 becomes "1ad".
            write(Integer.toHexString(0x1ab + entry.getKey()), group(entry.getValue()));
        }
        return images;
    }

    /**
     * Sorts the lines by their start: "frame", "anim", and everything else as sets. The body is
     * the text after the first ':', or the whole line when there is none.
     */
    private static byte[] group(List<String> lines) throws IOException {
        List<String> frames = new ArrayList<>();
        List<String> anims = new ArrayList<>();
        List<String> sets = new ArrayList<>();
        for (String line : lines) {
            String body = line.substring(line.indexOf(':') + 1).trim();
            (line.startsWith("frame") ? frames : line.startsWith("anim") ? anims : sets).add(body);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(frames.size());
        for (String frame : frames) {
            // Parts are split on ';' and each is "kind index x y"; a "record" part's index is
            // moved past the 236 image entries, so record 3 is written as 239.
            String[] parts = frame.split(";");
            o.writeByte(parts.length);
            for (String part : parts) {
                String[] w = part.trim().split("\\s+");
                o.writeShort(Integer.parseInt(w[1]) + (w[0].equals("record") ? 236 : 0));
                o.writeShort(Integer.parseInt(w[2]));
                o.writeShort(Integer.parseInt(w[3]));
            }
        }
        o.writeShort(anims.size());
        for (String anim : anims) {
            String[] steps = anim.split(",");
            o.writeByte(steps.length);
            for (String step : steps) {
                String[] w = step.trim().split("\\s+");
                o.writeShort(Integer.parseInt(w[0]));
                // Durations are stored in tenths with integer division, so 250 becomes 25 and 255
                // does too.
                o.writeShort(Integer.parseInt(w[1]) / 10);
            }
        }
        o.writeByte(sets.size());
        for (String set : sets) {
            // Thirty bytes hold 240 flags, so an index of 240 or more throws.
            byte[] bits = new byte[30];
            int count = 0;
            for (String entry : set.isEmpty() ? new String[0] : set.split("\\s+")) {
                int index = Integer.parseInt(entry);
                // Index 13 sets bit 5 of byte 1. A repeated index sets the same bit again but is
                // counted twice.
                bits[index >> 3] |= 1 << (index & 7);
                count++;
            }
            o.writeShort(236);
            o.writeShort(count);
            o.write(bits);
            o.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /**
     * Pack 6: the two tilesets (ground and wall) and the missions: the tilesets they need, then a
     * tile layer, a blocking layer with the walls' outlines and the actors' layer.
     */
    private static void missions(File file) throws IOException {
        Map<Integer, byte[]> pack = new TreeMap<>();
        // One colour per tileset: ground, then wall.
        int[] tileColours = {0x6a7a3a, 0x707070};
        for (int tileset = 0; tileset < tileColours.length; tileset++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeShort(1);
            o.writeShort(16);
            o.writeShort(16);
            o.writeShort(0);
            o.writeByte(0);
            // Tileset n's description is entry 0x100 + n and its single 16 by 16 tile image is
            // 0x111 + n.
            pack.put(0x100 + tileset, bytes.toByteArray());
            pack.put(0x111 + tileset, png(16, 16, tileColours[tileset]));
        }
        int mission = -1;
        List<String> map = new ArrayList<>();
        List<String> all = lines(file);
        // The sentinel header makes the loop flush the last mission's map, and its "end" suffix
        // closes it without starting a new one.
        all.add("mission end");
        for (String line : all) {
            if (!line.startsWith("mission")) {
                map.add(line.trim());
                continue;
            }
            // Lines before the first mission header are discarded by the clear that follows.
            if (mission != -1) {
                pack.put(0x122 + mission, level(map));
            }
            map.clear();
            // substring(8) skips "mission ", so "mission 3" is stored as entry 0x125.
            mission = line.endsWith("end") ? -1 : Integer.parseInt(line.substring(8).trim());
        }
        writePack(6, pack);
    }

    private static byte[] level(List<String> map) throws IOException {
        int rows = map.size();
        // The width comes from the first row, so a shorter row later throws in charAt.
        int columns = map.get(0).length();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(2);
        o.writeByte(2);
        o.writeByte(0);
        o.writeByte(1);
        o.writeByte(3);
        // Each map cell is 16 pixels square.
        o.writeShort(columns * 16);
        o.writeShort(rows * 16);
        o.writeByte(1);
        o.writeShort(columns);
        o.writeShort(rows);
        for (String row : map) {
            for (int column = 0; column < columns; column++) {
                // Cells are written row by row: 1 for '#', and 0 for anything else, including
                // actor letters.
                o.writeByte(row.charAt(column) == '#' ? 1 : 0);
            }
        }
        // walls as rectangles: runs of wall cells in a row, joined with the same run below
        List<int[]> walls = new ArrayList<>();
        boolean[][] used = new boolean[rows][columns];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (map.get(row).charAt(column) != '#' || used[row][column]) {
                    continue;
                }
                int end = column;
                // Extends the run rightwards over unused wall cells, with end exclusive.
                while (end < columns && map.get(row).charAt(end) == '#' && !used[row][end]) {
                    end++;
                }
                int bottom = row + 1;
                // Grows the rectangle downwards while the row below holds the same run.
                while (bottom < rows && run(map.get(bottom), column, end, used[bottom])) {
                    bottom++;
                }
                for (int r = row; r < bottom; r++) {
                    for (int c = column; c < end; c++) {
                        used[r][c] = true;
                    }
                }
                // Pixel corners with exclusive ends, for example columns 2 to 4 in rows 1 to 2
                // give {32, 16, 80, 48}.
                walls.add(new int[]{column * 16, row * 16, end * 16, bottom * 16});
            }
        }
        o.writeByte(3);
        // Each rectangle contributes four segments.
        o.writeShort(walls.size() * 4);
        for (int[] w : walls) {
            // clockwise on screen, so the outside is on each segment's left
            int[] corners = {w[0], w[1], w[2], w[1], w[2], w[3], w[0], w[3], w[0], w[1]};
            for (int i = 0; i < 8; i += 2) {
                o.writeShort(corners[i]);
                o.writeShort(corners[i + 1]);
                o.writeShort(corners[i + 2]);
                o.writeShort(corners[i + 3]);
            }
        }
        List<int[]> actors = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                char c = map.get(row).charAt(column);
                if (c == 'P' || c == 'E') {
                    // 'P' places type 14 and 'E' type 15 at the cell's centre, for example column
                    // 3, row 2 gives (56, 40).
                    actors.add(new int[]{c == 'P' ? 14 : 15, column * 16 + 8, row * 16 + 8});
                }
            }
        }
        o.writeByte(2);
        o.writeShort(actors.size());
        for (int[] actor : actors) {
            o.writeShort(actor[0]);
            o.writeShort(actor[1]);
            o.writeShort(actor[2]);
            o.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /**
     * True only when cells from to to - 1 are all unused walls and the cell just left of from is
     * not an unused wall, so a lower run reaching further left is not merged. A lower run reaching
     * further right is merged, and its extra cells later form their own rectangle.
     */
    private static boolean run(String row, int from, int to, boolean[] used) {
        for (int c = from; c < to; c++) {
            if (row.charAt(c) != '#' || used[c]) {
                return false;
            }
        }
        return from == 0 || row.charAt(from - 1) != '#' || used[from - 1];
    }

    /**
     * Pack 2: the logo, the scroll arrow, the splash, the full-screen image, the dialog frame
     * (eight square tiles one under another) and the font: ASCII, then the language packs' other
     * characters.
     */
    private static void screens() throws IOException {
        Map<Integer, byte[]> pack = new TreeMap<>();
        pack.put(0x128, png(120, 24, 0x8a6a2a));
        pack.put(0x1a1, png(9, 5, 0xe0e0e0));
        pack.put(0x1a2, png(140, 70, 0x3a4a6a));
        pack.put(0x1a5, png(176, 176, 0x5a2a2a));
        pack.put(0x1a8, png(6, 48, 0xb0a070));
        // A 1 by 1 image exists only to obtain FontMetrics for the chosen font.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        List<Character> chars = new ArrayList<>();
        // ASCII 32 to 126 comes first. EXTRA_CHARS is a TreeSet of characters above '~', so the
        // whole list stays in ascending order.
        for (char c = ' '; c <= '~'; c++) {
            chars.add(c);
        }
        chars.addAll(EXTRA_CHARS);
        int width = 0;
        for (char c : chars) {
            width += metrics.charWidth(c);
        }
        // The strip is as wide as the sum of all glyph widths, with glyphs placed side by side.
        BufferedImage strip = new BufferedImage(width, metrics.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        // Antialiasing is off, so glyph pixels are fully white or fully transparent.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(metrics.getHeight());
        o.writeShort(chars.size());
        int x = 0;
        for (char c : chars) {
            // Drawing at the ascent puts each glyph's top at row 0, while x advances by the same
            // widths written into the metrics.
            g.drawString(String.valueOf(c), x, metrics.getAscent());
            o.writeChar(c);
            o.writeShort(x);
            o.writeShort(metrics.charWidth(c));
            x += metrics.charWidth(c);
        }
        pack.put(0x12e, bytes.toByteArray());
        pack.put(0x12f, png(strip));
        writePack(2, pack);
    }

    /**
     * The six tunes: short Standard MIDI Files of one track.
     */
    private static void sounds() throws IOException {
        // MIDI note numbers, one array per tune, matched by position to the file names below.
        int[][] tunes = {{72, 76, 79, 84}, {67, 64}, {60, 64, 67}, {57, 60, 64, 62, 60}, {60, 67, 65, 64, 62, 60}, {48, 55, 60}};
        String[] files = {"130", "131", "132", "133", "1a4", "1a6"};
        for (int t = 0; t < tunes.length; t++) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            for (int note : tunes[t]) {
                // Each note starts at delta 0 with velocity 100 and ends 0x60 ticks later with a
                // note-off; at 96 ticks per quarter note, every note lasts one quarter.
                track.write(new byte[]{0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0});
            }
            // The end-of-track meta event that every MIDI track must close with.
            track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bytes);
            o.writeBytes("MThd");
            // Header length 6, format 0, one track, and 96 ticks per quarter note.
            o.writeInt(6);
            o.writeShort(0);
            o.writeShort(1);
            o.writeShort(96);
            o.writeBytes("MTrk");
            // The chunk length is the track's byte size, so the bytes must be complete before this
            // is written.
            o.writeInt(track.size());
            o.write(track.toByteArray());
            write(files[t], bytes.toByteArray());
        }
    }

    private static byte[] png(int width, int height, int colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Fills the whole image with one opaque RGB colour.
        g.setColor(new Color(colour));
        g.fillRect(0, 0, width, height);
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * A pack: flags 0x4000 (four-byte offsets), the entry count, each entry's id and offset from
     * the start of the file, the end offset, then the entries.
     */
    private static void writePack(int number, Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(0x4000);
        o.writeShort(entries.size());
        // The header takes 2 bytes of flags, 2 of count, 6 per entry and 4 for the end offset, so
        // three entries put the first one's data at 26.
        int offset = 8 + 6 * entries.size();
        for (Map.Entry<Integer, byte[]> entry : entries.entrySet()) {
            // Ids are written as shorts, so ids above 0xffff wrap.
            o.writeShort(entry.getKey());
            o.writeInt(offset);
            offset += entry.getValue().length;
        }
        o.writeInt(offset);
        for (byte[] entry : entries.values()) {
            o.write(entry);
        }
        // The file is named by the pack number in hex, for example pack 12 becomes "c".
        write(Integer.toHexString(number), bytes.toByteArray());
    }

    private static void write(String name, byte[] bytes) throws IOException {
        // Replaces any existing file of the same name.
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            file.write(bytes);
        }
    }
}
