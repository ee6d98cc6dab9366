/**
 * An axis-aligned rectangle for collision tests.
 */
final class Hitbox {
    int x;
    int y;
    int width;
    int height;

    /**
     * Overwrites all four values, so the rectangle is always the last one set.
     */
    void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * True when the two rectangles overlap; edges that only touch do not count.
     */
    boolean intersects(Hitbox other) {
        // For x 0 width 10 against x 5 width 10: 0 < 15 and 5 < 10, so the two overlap on x.
        return this.x < other.x + other.width && other.x < this.x + this.width && this.y < other.y + other.height && other.y < this.y + this.height;
    }
}
