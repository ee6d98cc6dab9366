/*
 * Draws the menu's background, boxes, soft-key labels and table rows, supplies label texts by
 * index, and takes back control when the menu closes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * What OptionMenu draws through and reads its labels from; FootballCanvas implements it.
 */
interface GameView {
    void drawMenuBackground(Graphics g);

    void drawBox(Graphics g, int x, int y, int width, int height);

    void drawLeftLabel(Graphics g, String text);

    void drawRightLabel(Graphics g, String text);

    void drawRow(Graphics g, int x, int y, int width, int height, boolean highlighted, boolean selected);

    String getText(int itemIndex);

    void closeMenu();
}
