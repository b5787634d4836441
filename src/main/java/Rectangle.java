/**
 * Stores a box as its top-left corner and size; the owner canvas passed to the constructor is not
 * kept. Centers halve by shift (x 10, width 7 gives 13), and contains excludes the edges.
 */
public final class Rectangle
{
  private int width;
  private int height;
  private int x;
  private int y;

  Rectangle(GameCanvas owner, int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final int centerX() {
    return this.x + (this.width >> 1);
  }

  public final int centerY() {
    return this.y + (this.height >> 1);
  }

  public final boolean contains(int pointX, int pointY) {
    return (pointX > this.x) && (pointX < this.x + this.width) && (pointY > this.y) && (pointY < this.y + this.height);
  }

  public final String toString() {
    return "Rectangle(" + this.x + ", " + this.y + "), width " + this.width + ", height " + this.height;
  }
}
