/**
 * Plays one Animation: setSequence picks a sequence, each advanceFrame call counts one tick and
 * moves through its timing entries, and draw passes the current piece-list index and flip flags to
 * Animation.draw at the sprite's position. Timing entries are decoded here: the low 10 bits name
 * the piece list to show, and bits 10 and up give how many ticks to hold it. copyOf copies the
 * playback state and the three data arrays but shares the Animation.
 */
public class Sprite {
    public GameConfig game;
    public short spriteId;
    public Animation animation;
    public int sequenceIndex;
    public int previousSequence;
    public int frameIndex;
    public int frameValue;
    public int frameTicks;
    public boolean looping = true;
    public boolean finished;
    public int speedX;
    public int speedY;
    public int depth;
    public boolean flipX;
    public boolean flipY;
    public boolean visible = true;
    public boolean paused;
    public boolean autoResume;
    public boolean enabled = true;
    public boolean absolute = false;
    public short[] dataA = new short[0];
    public short[] dataB = new short[0];
    public short[] dataC = new short[0];
    public static int instanceCount = 0;
    public Sprite next = null;
    public int[][] frameTable = null;
    private int cachedX = 0;
    private int cachedY = 0;
    private int cachedZ = 0;
    public int posX;
    public int posY;
    public int rotation;
    public int alpha;

    private Sprite() {
    }

    public Sprite(String name, int index, boolean loadImage) {
        this.animation = new Animation(name, index, loadImage);
        this.paused = false;
        this.visible = false;
    }

    public Sprite duplicate() {
        return copyOf(this);
    }

    public Sprite copyOf(Sprite source) {
        Sprite copy = new Sprite();
        copy.game = source.game;
        copy.spriteId = source.spriteId;
        // Shared, not copied, so release on any copy disposes the tables and image that every
        // other copy draws from.
        copy.animation = source.animation;
        copy.sequenceIndex = source.sequenceIndex;
        copy.previousSequence = source.previousSequence;
        copy.frameIndex = source.frameIndex;
        copy.frameValue = source.frameValue;
        copy.frameTicks = source.frameTicks;
        copy.looping = source.looping;
        copy.finished = source.finished;
        copy.speedX = source.speedX;
        copy.speedY = source.speedY;
        copy.depth = source.depth;
        copy.flipX = source.flipX;
        copy.flipY = source.flipY;
        copy.visible = source.visible;
        copy.paused = source.paused;
        copy.enabled = source.enabled;
        copy.autoResume = source.autoResume;
        copy.absolute = source.absolute;
        copy.posX = source.posX;
        copy.posY = source.posY;
        copy.rotation = source.rotation;
        copy.alpha = source.alpha;
        copy.dataA = new short[source.dataA.length];
        System.arraycopy(source.dataA, 0, copy.dataA, 0, source.dataA.length);
        copy.dataB = new short[source.dataB.length];
        System.arraycopy(source.dataB, 0, copy.dataB, 0, source.dataB.length);
        copy.dataC = new short[source.dataC.length];
        System.arraycopy(source.dataC, 0, copy.dataC, 0, source.dataC.length);
        return copy;
    }

    public void release() {
        if (this.animation != null) {
            this.animation.dispose();
            this.animation = null;
        }

        this.dataA = null;
        this.dataB = null;
        this.dataC = null;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setSequence(int sequence, boolean force) {
        // Without force, asking for the sequence already playing keeps the current entry and tick
        // count.
        if (force || this.sequenceIndex != sequence) {
            this.previousSequence = this.sequenceIndex;
            this.sequenceIndex = sequence;
            this.frameIndex = 0;
            // The chosen sequence needs at least one timing entry; an empty one throws here.
            this.frameValue = this.animation.sequenceTimings[this.sequenceIndex][0] & 1023;
            this.frameTicks = 0;
            this.finished = false;
        }

    }

    public void advanceFrame() {
        ++this.frameTicks;
        // The bounds checks let a sprite with no animation, or with an out-of-range sequence or
        // entry, only count ticks. A step happens once frameTicks reaches the entry's top 6 bits:
        // 0x0C05 holds for 3 ticks, and an entry whose hold is 0 steps on every call.
        if (this.animation != null && this.animation.sequenceTimings.length > this.sequenceIndex && this.animation.sequenceTimings[this.sequenceIndex].length > this.frameIndex && this.frameTicks >= (this.animation.sequenceTimings[this.sequenceIndex][this.frameIndex] & 0xffff) >> 10) {
            ++this.frameIndex;
            if (this.frameIndex >= this.animation.sequenceTimings[this.sequenceIndex].length) {
                this.finished = true;
                // finished stays true until setSequence clears it; autoResume unpauses the sprite
                // when the last entry is passed.
                if (this.autoResume && this.finished) {
                    this.setPaused(false);
                }

                // A looping sprite wraps to entry 0; otherwise it stays on the last entry, and
                // each later step lands there again.
                if (this.looping) {
                    this.frameIndex = 0;
                } else {
                    --this.frameIndex;
                }
            }

            this.frameValue = this.animation.sequenceTimings[this.sequenceIndex][this.frameIndex] & 1023;
            this.frameTicks = 0;
        }

    }

    public void draw(int offsetX, int offsetY) {
        int x = this.posX;
        int y = this.posY;
        // Non-absolute positions are world coordinates, and the offsets act as a camera position:
        // posX 120 with offsetX 100 draws at x 20.
        if (!this.absolute) {
            x = this.posX - offsetX;
            y = this.posY - offsetY;
        }

        this.animation.draw(x, y, this.flipX, this.flipY, this.frameValue);
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setPositionFrom(int[] pos) {
        if (pos.length >= 2) {
            this.posX = pos[0];
            this.posY = pos[1];
        }

    }
}
