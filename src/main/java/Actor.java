import javax.microedition.lcdui.Graphics;

/**
 * The game's actors. Records are made once and reused: a free record has kind -1. Positions
 * carry 10 fraction bits. Each actor's components are blocks of the shared attributes array,
 * taken from the pool of their type in GameEngine and freed again; -32767 marks a free cell.
 */
public final class Actor {
    // The components' update periods in GameEngine are set from these; as shorts, LOWER_LIMIT is 0
    // and UPPER_LIMIT is -1.
    public static final int ORIGIN = 0;
    public static final int LOWER_LIMIT = Integer.MIN_VALUE;
    public static final int UPPER_LIMIT = Integer.MAX_VALUE;
    /**
     * Component storage: the block of a component starts with its enable cell (0 runs), and its
     * values follow from base + 1.
     */
    public static int[] attributes;
    /**
     * Records in use are below count; ids index slotOfActor, which holds 200.
     */
    public static int count;
    /**
     * 200 records are made once. A record's id is its index and never changes.
     */
    private static Actor[] actors;

    public short id;
    public short kind;
    public byte layer;
    // the step the animation component starts at, given to it when the actor gets its slot
    public byte animationStart;
    public int originX;
    public int originY;
    public short halfWidth;
    public short halfHeight;
    public boolean friendly;
    private int x;
    private int y;
    private boolean active;
    private boolean visible;
    private boolean dead;
    private boolean locked;
    // base of each component block, types 0 to 17, or -1
    private final int[] links = new int[18];

    private Actor(int id) {
        this.id = (short) id;
    }

    public static void init() {
        attributes = new int[GameEngine.rangeTotal];
        actors = new Actor[200];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor(i);
        }
        resetAll();
    }

    public static void resetAll() {
        for (int i = 0; i < attributes.length; i++) {
            // Every cell starts out free.
            attributes[i] = -32767;
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].clear();
        }
        count = 0;
    }

    public static Actor get(int id) {
        // An id of 200 or more throws.
        return id < 0 ? null : actors[id];
    }

    /**
     * Takes a free record. It has no components until its script sets them up.
     */
    public static Actor create(int type, int x, int y, byte layer, byte animationStart) {
        Actor actor = null;
        // The first freed record below count is reused before count grows; count only falls in
        // resetAll. Asking for a 201st record while all 200 are in use throws.
        for (int i = 0; i < count && actor == null; i++) {
            if (actors[i].kind == -1) {
                actor = actors[i];
            }
        }
        if (actor == null) {
            actor = actors[count++];
        }
        // Drops the links left by a previous occupant. Its blocks must already be freed, as
        // release() does.
        actor.clear();
        actor.kind = (short) type;
        actor.x = actor.originX = x;
        actor.y = actor.originY = y;
        actor.layer = layer;
        actor.animationStart = animationStart;
        return actor;
    }

    public static void release(Actor actor) {
        // deactivate must come first: clear sets the links to -1, and any block not freed by then
        // stays taken.
        actor.deactivate();
        actor.clear();
    }

    public static void sendEvent(int id, int event) {
        GameEngine.runScriptEvent(GameEngine.findSlot(id), event);
    }

    private void clear() {
        kind = -1;
        layer = -1;
        animationStart = 0;
        halfWidth = 0;
        halfHeight = 0;
        friendly = false;
        active = false;
        // A new actor is shown until told otherwise.
        visible = true;
        dead = false;
        locked = false;
        for (int type = 0; type < 18; type++) {
            links[type] = -1;
        }
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return kind;
    }

    public void setType(int type) {
        kind = (short) type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public byte getLayerIndex() {
        return layer;
    }

    public void resetPosition() {
        x = originX;
        y = originY;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Sets whether the actor is shown: it is drawn, shoots and is seen by others only then.
     */
    public void setVisible(boolean shown) {
        visible = shown;
    }

    public boolean isVisible() {
        return visible;
    }

    public void destroy() {
        dead = true;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isAlive() {
        // A freed record (kind -1) counts as not alive even if it was never destroyed.
        return kind != -1 && !dead;
    }

    /**
     * True once the animation component has stopped itself at the end of a one-shot animation.
     */
    public boolean isFinished() {
        return links[7] != -1 && attributes[links[7]] != 0;
    }

    public boolean isFriendly() {
        return friendly;
    }

    // a locked actor keeps still: its components do not run
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The base of the component for the script to set it up, taking a block when the actor has
     * none: -1 only when the component's pool is full.
     */
    public int getOrCreateLink(int type) {
        return links[type] != -1 ? links[type] : createLink(type);
    }

    public int getLinkIndex(int type) {
        return links[type];
    }

    public int getSpriteLink() {
        return links[17];
    }

    /**
     * Takes a block from the component's pool: its enable cell and values read 0 until the script
     * sets them up. Returns the block's base, or -1 when the pool is full.
     */
    public int createLink(int type) {
        int base = GameEngine.findFreeCell(type);
        if (base != -1) {
            // Zero in the enable cell means the component runs as soon as it is set up.
            for (int i = 0; i < GameEngine.componentSizes[type]; i++) {
                attributes[base + i] = 0;
            }
            links[type] = base;
        }
        return base;
    }

    public void removeComponent(int type) {
        int base = links[type];
        if (base != -1) {
            // Command 2 runs before the cell is marked free, while the block's values are still in
            // place.
            GameEngine.executeCommand(2, this, type, base, 0, 0, null);
            attributes[base] = -32767;
            links[type] = -1;
        }
    }

    public void disableComponent(int type) {
        if (links[type] != -1) {
            // Writing 1 stops the component but keeps the block and its values.
            attributes[links[type]] = 1;
        }
    }

    /**
     * Gives up the components of an actor that leaves the view; its script sets them up again
     * when it comes back.
     */
    public void deactivate() {
        for (int type = 0; type < 18; type++) {
            removeComponent(type);
        }
    }

    /**
     * Runs the components in type order; each one's enable cell and update period are checked in
     * executeCommand.
     */
    public void update(int dt) {
        if (locked) {
            return;
        }
        // The loop stops at 16: the sprite, type 17, runs only in draw().
        for (int type = 0; type < 17; type++) {
            if (links[type] != -1) {
                GameEngine.executeCommand(0, this, type, links[type], 0, 0, null);
            }
        }
    }

    public void draw(Graphics g) {
        if (links[17] != -1) {
            GameEngine.executeCommand(3, this, 17, links[17], 0, 0, g);
        }
    }
}
