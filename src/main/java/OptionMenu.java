/*
 * Holds a paged score table in memory, reads it from one record when built and writes it back when
 * a typed name is confirmed. Callers set the layout through the fields and setters, choose a page,
 * insert rows with addEntry and call start. From then on a thread repaints every 30 ms while
 * easing the highlight toward its target. In mode 2, keys steer a cursor over the letter grid and
 * add or remove characters, which go into entryName and the edited row at once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen high-score table, kept in a record store so scores outlive the program. Mode 0
 * shows the table; mode 2 lets the player type the name of the entry being edited on a grid of
 * letter cells. It draws through a GameView and takes every label from view.getText. The store
 * holds one record: the last name confirmed, then for each page its entry count and each entry's
 * name, detail and score.
 */
final class OptionMenu extends Canvas implements Runnable {
    /**
     * Grid letters are read row by row at row * columns + column. With 30 characters in 2 rows,
     * row 0 holds A to O and row 1 holds P to Z and the four marks.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ-.!?";
    private static final int CELL_ROWS = 2;
    private static final int MAX_NAME_LENGTH = 8;
    private String storeName;
    private GameView view;
    private Font font;
    private int lineHeight;
    private int leftSoftKey;
    private int rightSoftKey;
    private int rowCount;
    /**
     * names, details and scores are parallel arrays indexed by page and row. Only the first
     * entryCounts[page] rows of a page are filled.
     */
    private String[][] names;
    private String[][] details;
    private int[][] scores;
    private int[] entryCounts;
    private int page = 0;
    /**
     * -1 means no row of the page is being or was just edited.
     */
    private int editRow = -1;
    private boolean running = false;
    private int cursorX;
    private int cursorY;
    private int cursorTargetX;
    private int cursorTargetY;
    private int cursorSpeed;
    int mode = 0;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int titleHeight;
    int listX;
    int listWidth;
    int listTop;
    int itemX;
    int itemWidth;
    int textColor = 0;
    int selectedTextColor = 0;
    int hintX;
    int hintY;
    int hintWidth;
    int hintColor;
    /**
     * Loaded as the last name confirmed. It is rewritten together with the edited row's name on
     * each letter added or removed.
     */
    String entryName = "";
    int[][] cellX;
    int[][] cellY;
    int cursorRow = 0;
    int cursorColumn = 0;

    /**
     * The box is width by height with its top at top, centred across the 208-pixel screen. The
     * title, list and cells start out spanning the box; the setters and fields move them.
     */
    OptionMenu(String storeName, GameView view, Font font, int leftSoftKey, int rightSoftKey, int pageCount, int rowCount, int top, int width, int height) {
        this.setFullScreenMode(true);
        this.storeName = storeName;
        this.view = view;
        this.font = font;
        this.lineHeight = font.getHeight() + 1;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.rowCount = rowCount;
        this.names = new String[pageCount][rowCount];
        this.details = new String[pageCount][rowCount];
        this.scores = new int[pageCount][rowCount];
        this.entryCounts = new int[pageCount];
        // A 160-pixel box gives boxX 24. An odd leftover rounds down, so 161 gives 23.
        this.boxX = (208 - width) / 2;
        this.boxY = top;
        this.boxWidth = width;
        this.boxHeight = height;
        this.listX = this.boxX;
        this.listWidth = width;
        this.itemX = this.boxX;
        this.itemWidth = width;
        this.cellX = new int[CELL_ROWS][LETTERS.length() / CELL_ROWS];
        this.cellY = new int[CELL_ROWS][LETTERS.length() / CELL_ROWS];
        // Must come after the arrays and itemX/itemWidth are set, because it lays the cells out
        // from them. With a title height of 0 the cells sit above the box.
        this.setTitleHeight(0);
        this.load();
    }

    /**
     * The list starts right under the title.
     */
    void setTitleHeight(int height) {
        this.titleHeight = height;
        this.setListTop(this.boxY + height);
    }

    /**
     * Also lays the letter cells out over the lower part of the title, across itemX..itemWidth,
     * so it comes after any change to those.
     */
    void setListTop(int top) {
        this.listTop = top;
        int columns = this.cellX[0].length;
        // Integer division: itemWidth 160 over 15 columns gives 10-pixel cells and leaves 10
        // pixels unused at the right.
        int cellWidth = this.itemWidth / columns;
        for (int row = 0; row < CELL_ROWS; ++row) {
            for (int column = 0; column < columns; ++column) {
                this.cellX[row][column] = this.itemX + column * cellWidth;
                // Row 0 sits two lines above the title's bottom and row 1 one line above it. For
                // example, boxY 40, titleHeight 30 and lineHeight 13 give 44 and 57; the top
                // argument plays no part.
                this.cellY[row][column] = this.boxY + this.titleHeight - (CELL_ROWS - row) * this.lineHeight;
            }
        }
    }

    /**
     * Sets the page that the table, isHighScore, addEntry and name typing all use. It must be
     * below the constructor's page count, as nothing checks it.
     */
    void setPage(int page) {
        this.page = page;
        this.repaint();
    }

    /**
     * While the page has a free row, any positive score counts; otherwise the score must beat the
     * lowest listed one. A full page ending at 120 rejects 120 and accepts 121. An empty page
     * never reads index -1.
     */
    boolean isHighScore(int score) {
        int count = this.entryCounts[this.page];
        return score > 0 && (count < this.rowCount || score > this.scores[this.page][count - 1]);
    }

    /**
     * Inserts at row, or at its place by score when row is -1, and drops whatever falls below the
     * last row. editing marks the new row as the one whose name is typed.
     */
    void addEntry(int row, String name, String detail, int score, boolean editing, boolean last) {
        int count = this.entryCounts[this.page];
        // Finds the first row with a lower score, so a new score goes below equal ones: scores
        // 300, 200, 200 and a new 200 give row 3.
        if (row < 0) {
            row = 0;
            while (row < count && this.scores[this.page][row] >= score) {
                ++row;
            }
        }
        // A row past the last means no place on the page. Nothing changes and editRow keeps its
        // value.
        if (row >= this.rowCount) {
            return;
        }
        if (count < this.rowCount) {
            ++count;
        }
        // Copies from the bottom up so each entry moves before it is overwritten: count 4 and row
        // 1 copy row 2 to 3, then row 1 to 2. A full page loses its last entry here.
        for (int i = count - 1; i > row; --i) {
            this.names[this.page][i] = this.names[this.page][i - 1];
            this.details[this.page][i] = this.details[this.page][i - 1];
            this.scores[this.page][i] = this.scores[this.page][i - 1];
        }
        this.names[this.page][row] = name;
        this.details[this.page][row] = detail;
        this.scores[this.page][row] = score;
        this.entryCounts[this.page] = count;
        if (editing) {
            this.editRow = row;
        }
        this.repaint();
    }

    /**
     * The highlight travels toward (x, y) by speed pixels per tick of the loop; 0 puts it there at
     * once.
     */
    void moveCursor(int x, int y, int speed) {
        this.cursorTargetX = x;
        this.cursorTargetY = y;
        this.cursorSpeed = speed;
        if (speed == 0) {
            this.cursorX = x;
            this.cursorY = y;
        }
    }

    /**
     * Starts the repaint loop, which runs until the menu closes.
     */
    void start() {
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Every 30 ms it steps the highlight on both axes and asks for a repaint, whether or not it
     * moved. An interrupt only cuts one sleep short; the loop ends once running is false.
     */
    public final void run() {
        while (this.running) {
            this.cursorX = OptionMenu.step(this.cursorX, this.cursorTargetX, this.cursorSpeed);
            this.cursorY = OptionMenu.step(this.cursorY, this.cursorTargetY, this.cursorSpeed);
            this.repaint();
            try {
                Thread.sleep(30L);
            }
            catch (InterruptedException e) {
                // empty catch block
            }
        }
    }

    /**
     * Moves from toward to by speed, stopping exactly on to: from 10, to 17 and speed 4 give 14,
     * then 17. Speed 0 never moves it.
     */
    private static int step(int from, int to, int speed) {
        if (from < to) {
            return Math.min(from + speed, to);
        }
        return Math.max(from - speed, to);
    }

    /**
     * In mode 2, left soft deletes and right soft confirms. Other keys are matched by game action
     * as well as by number key, so both keypad and navigation keys steer.
     */
    protected final void keyPressed(int keyCode) {
        if (this.mode != 2) {
            if (keyCode == this.leftSoftKey) {
                this.running = false;
                this.view.closeMenu();
            }
            return;
        }
        if (keyCode == this.leftSoftKey) {
            if (this.entryName.length() > 0) {
                this.setEntryName(this.entryName.substring(0, this.entryName.length() - 1));
            }
            return;
        }
        if (keyCode == this.rightSoftKey) {
            // Confirming shows the table again and writes the whole table, with the name, to the
            // store. The repaint loop keeps running.
            this.mode = 0;
            this.save();
            this.repaint();
            return;
        }
        int action = this.getGameAction(keyCode);
        int columns = this.cellX[0].length;
        if (keyCode == KEY_NUM5 || action == FIRE) {
            if (this.entryName.length() < MAX_NAME_LENGTH) {
                // Uses the same index as paint: row 1, column 3 with 15 columns is index 18, the
                // letter S.
                this.setEntryName(this.entryName + LETTERS.charAt(this.cursorRow * columns + this.cursorColumn));
            }
            return;
        }
        if (keyCode == KEY_NUM2 || action == UP) {
            // Adding CELL_ROWS - 1 keeps the remainder non-negative, so up from row 0 goes to row
            // 1. Left from column 0 likewise goes to column 14.
            this.cursorRow = (this.cursorRow + CELL_ROWS - 1) % CELL_ROWS;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            this.cursorRow = (this.cursorRow + 1) % CELL_ROWS;
        } else if (keyCode == KEY_NUM4 || action == LEFT) {
            this.cursorColumn = (this.cursorColumn + columns - 1) % columns;
        } else if (keyCode == KEY_NUM6 || action == RIGHT) {
            this.cursorColumn = (this.cursorColumn + 1) % columns;
        }
        // Runs after any key that got this far, even one that moved nothing. The highlight glides
        // at 4 pixels per tick.
        this.moveCursor(this.cellX[this.cursorRow][this.cursorColumn], this.cellY[this.cursorRow][this.cursorColumn], 4);
    }

    /**
     * Needs editRow set by an editing addEntry; with editRow -1 the row write throws.
     */
    private void setEntryName(String name) {
        this.entryName = name;
        this.names[this.page][this.editRow] = name;
        this.repaint();
    }

    /**
     * Title, then column headers over the rows, each row with its rank, name and score. Name
     * entry shows the letter grid in the title; an empty page shows a hint.
     */
    protected final void paint(Graphics g) {
        g.setFont(this.font);
        this.view.drawMenuBackground(g);
        g.setClip(0, 0, 208, 208);
        // Headers sit one line plus 3 pixels above the first row: listTop 70 and lineHeight 13
        // give 54.
        int headerY = this.listTop - this.lineHeight - 3;
        int scoreRight = this.listX + this.listWidth - 2;
        g.setColor(this.textColor);
        if (this.mode == 2) {
            g.drawString(this.view.getText(7), 104, this.boxY + 1, Graphics.TOP | Graphics.HCENTER);
            int cellWidth = this.itemWidth / this.cellX[0].length;
            // Drawn at the eased position, so while gliding the highlight lags behind cursorRow
            // and cursorColumn.
            this.view.drawBox(g, this.cursorX, this.cursorY, cellWidth, this.lineHeight);
            g.setColor(this.textColor);
            for (int row = 0; row < CELL_ROWS; ++row) {
                for (int column = 0; column < this.cellX[0].length; ++column) {
                    char letter = LETTERS.charAt(row * this.cellX[0].length + column);
                    g.drawChar(letter, this.cellX[row][column] + cellWidth / 2, this.cellY[row][column] + 1, Graphics.TOP | Graphics.HCENTER);
                }
            }
            this.view.drawLeftLabel(g, this.view.getText(5));
            this.view.drawRightLabel(g, this.view.getText(6));
        } else {
            // Centred in the title: titleHeight 30 and lineHeight 13 put it 8 pixels below boxY.
            g.drawString(this.view.getText(0), 104, this.boxY + (this.titleHeight - this.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            this.view.drawLeftLabel(g, this.view.getText(10));
        }
        g.setClip(0, 0, 208, 208);
        g.setColor(this.textColor);
        g.drawString(this.view.getText(1), this.listX + 2, headerY, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.view.getText(2), this.listX + 30, headerY, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.view.getText(3), scoreRight, headerY, Graphics.TOP | Graphics.RIGHT);
        for (int row = 0; row < this.entryCounts[this.page]; ++row) {
            int y = this.listTop + row * this.lineHeight;
            // The edited row is highlighted in every mode, but it is drawn as selected, in
            // selectedTextColor, only while its name is typed.
            boolean selected = this.mode == 2 && row == this.editRow;
            this.view.drawRow(g, this.listX, y, this.listWidth, this.lineHeight, row == this.editRow, selected);
            g.setColor(selected ? this.selectedTextColor : this.textColor);
            g.drawString(String.valueOf(row + 1), this.listX + 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.names[this.page][row], this.listX + 30, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(this.scores[this.page][row]), scoreRight, y, Graphics.TOP | Graphics.RIGHT);
        }
        // The box is two pixels taller than a line.
        if (this.entryCounts[this.page] == 0) {
            this.view.drawBox(g, this.hintX, this.hintY, this.hintWidth, this.lineHeight + 2);
            g.setColor(this.textColor);
            g.drawString(this.view.getText(4), this.hintX + this.hintWidth / 2, this.hintY + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A missing or unreadable store leaves the table empty.
     */
    private void load() {
        try {
            // With false, a missing store is not created; the open throws and the catch keeps the
            // defaults.
            RecordStore store = RecordStore.openRecordStore(this.storeName, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            this.entryName = dis.readUTF();
            // Reads in exactly the order save writes. The number of pages comes from this menu,
            // not from the data.
            for (int p = 0; p < this.entryCounts.length; ++p) {
                this.entryCounts[p] = dis.readInt();
                for (int row = 0; row < this.entryCounts[p]; ++row) {
                    this.names[p][row] = dis.readUTF();
                    this.details[p][row] = dis.readUTF();
                    this.scores[p][row] = dis.readInt();
                }
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Failures are ignored.
     */
    private void save() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF(this.entryName);
            for (int p = 0; p < this.entryCounts.length; ++p) {
                dos.writeInt(this.entryCounts[p]);
                for (int row = 0; row < this.entryCounts[p]; ++row) {
                    dos.writeUTF(this.names[p][row]);
                    dos.writeUTF(this.details[p][row]);
                    dos.writeInt(this.scores[p][row]);
                }
            }
            byte[] data = bos.toByteArray();
            RecordStore store = RecordStore.openRecordStore(this.storeName, true);
            // The first record added to a new store gets id 1, and later saves overwrite it, so
            // the store keeps one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            // empty catch block
        }
    }
}
