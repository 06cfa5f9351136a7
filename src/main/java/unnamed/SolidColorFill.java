package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SolidColorFill extends SpacedPainter {
  private boolean painted;

  public SolidColorFill(int color) {
    this.color = color;
    this.painted = true;
  }

  /**
   * 当分隔符需要绘制的时候，该方法将会被调用
   *
   * @param x      绘制分隔符的左上角坐标与宽度
   * @param y      绘制分隔符的左上角坐标与高度
   * @param width  绘制分隔符宽度
   * @param height 绘制分隔符高度
   * @param g      用于绘制分隔符的Graphics对象
   */
  public final void paint(int x, int y, int width, int height, Graphics g) {
    if (!painted) {
      painted = true;
    }
    // color is passed to setColor; -1 means nothing is drawn and the area is left as
    // it was.
    if (color == -1) {
      return;
    }
    g.setColor(color);
    g.fillRect(x, y, width, height);
  }
}
