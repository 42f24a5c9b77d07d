/*
 * Draws a grid of tile numbers into an off-screen image over a background strip, then copies that
 * image to the screen at offsetX, offsetY. The constructor counts bricks, builds 13 tiles, sizes
 * the buffer from columns and row count, and only then calls redraw. Single-cell changes draw
 * straight into the buffer, while flip reverses the grid and redraws everything. columns, gap,
 * canvasWidth, canvasHeight and totalFilled are static, so each new board overwrites them for
 * every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileBoard {

	/**
	 * Each byte is an index into tiles; 0 means an empty cell.
	 */
	private byte[] grid;
	public int cellCount = 0;
	/**
	 * Counts cells that are neither 0 nor 8 at construction; setBrick, setBrickAt and removeBrick
	 * adjust it later.
	 */
	public int bricksLeft = 0;
	public Tile[] tiles;
	public static int totalFilled = 0;
	public int scrollTimer = -1;
	private Image buffer;
	public boolean flipped = false;
	private Graphics bufferGraphics;
	public static byte columns = 0;
	private byte tileWidth;
	private byte tileHeight;
	private static int canvasWidth;
	private static int canvasHeight;
	public int offsetX;
	public int offsetY;
	public int scrollY;
	private int baseY;
	private static byte gap;
	private Image stripImage;
	public byte scrollDirection = 0;



	public TileBoard(byte[] grid, Image tileSheet, Image stripImage, byte tileWidth, byte tileHeight, byte columns, byte gap, int offsetX, int offsetY, int baseY) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.gap = gap;
		this.columns = columns;
		this.stripImage = stripImage;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.scrollY = 0;
		this.baseY = baseY;

		this.cellCount = grid.length;
		this.bricksLeft = 0;
		int i = 0;
		this.grid = grid;
		for (i = 0; i < this.cellCount; i++) {
			if (this.grid[i] != 0 && this.grid[i] != 8) this.bricksLeft++;
		}
		totalFilled = bricksLeft;
		// Only cell values 0..12 have a tile; setBrick rejects anything above tiles.length-1.
		tiles = new Tile[13];


		byte tileIndex = 0;
		for (; tileIndex < 13; tileIndex++) {
			Tile tile = new Tile(tileSheet, 0, 0, this.tileWidth, this.tileHeight, this.offsetX, this.offsetY);
			tiles[tileIndex] = tile;
			tiles[tileIndex].setIndex(tileIndex);
		}

		flipped = false;
		// Needs grid and columns already set, because rowCount divides one by the other. For
		// example, 60 cells, 10 columns, tileHeight 8 and gap 1 give 6*9 = 54.
		this.canvasHeight = (this.tileHeight + this.gap) * rowCount();
		this.canvasWidth = (this.tileWidth + this.gap) * this.columns;
		this.buffer = Image.createImage(this.canvasWidth, this.canvasHeight);
		this.bufferGraphics = this.buffer.getGraphics();
		redraw();
	}


	public final void redraw() {
		// Resets the full clip, because removeBrick leaves the buffer clipped to a single cell.
		bufferGraphics.setClip(0, 0, canvasWidth, buffer.getHeight());
		// draw the current strip
		int y = getCurrentY();
		bufferGraphics.drawImage(stripImage, 0, y, (Graphics.LEFT | Graphics.TOP));
		for (int i = 0; i < grid.length; i++) {
			if (grid[i] > 0) {
				tiles[grid[i]].draw(cellX(i), cellY(i), bufferGraphics);
			}
		}
	}
	
	/**
	 * Saves the caller's clip, limits drawing to the board's rectangle, and then restores the clip
	 * so later drawing is unaffected.
	 */
	public final void paintTo(Renderer g) {
	  int cx = g.getClipX();
	  int cy = g.getClipY();
	  int cw = g.getClipWidth();
	  int ch = g.getClipHeight();

	  g.setClip(offsetX, offsetY, getCanvasWidth(), buffer.getHeight());
	  g.drawImage(buffer, offsetX, offsetY, (Graphics.LEFT | Graphics.TOP));
    
      g.setClip(cx, cy, cw, ch);
	}

	public final void flip() {
		byte[] temp = new byte[grid.length];

		// toggle strip direction
		flipped = !flipped;

		// reverse board
		for (int i = 0; i < grid.length; i++) {
			// Cell i moves to length-1-i; with 60 cells, cell 0 becomes 59, which turns the board
			// upside down and mirrors it.
			temp[(grid.length-i-1)] = grid[i];
		}

		grid = temp;

		redraw();

	}

	public final int cellX(int index) {
		return columnOf(index) * (tileWidth + gap);
	}

	public final int cellY(int index) {
		int row = index / columns;
		return row * (tileHeight + gap);
	}

	// translate coords into cell index
	public final int cellIndexAt(int x, int y) {
		int row, cell;

		// Integer division truncates toward zero, so x from 0 to tileWidth+gap-1 maps to column 0.
		// For example, with tileWidth 8 and gap 1, x=25 gives column 2.
		int column = x / (tileWidth + gap);
		if (column < 0 || column >= columns) return -1;

		row = y / (tileHeight + gap);
		// A row equal to the row count passes here; the cell check below catches it.
		if (row < 0 || row > grid.length / columns) return -1;

		cell = row * columns + column;
		if (cell < 0 || cell >= grid.length) return -1;

		return cell;
	}

	public final byte brickType(int index) {
		if (index < 0 || index >= grid.length) return -1;
		else return grid[index];
	}


	/**
	 * Fills only empty cells and draws the tile at once, without redrawing the strip.
	 */
	public final boolean setBrickAt(int x, int y, byte tileNum, boolean addFilled) {
		int index;
		if ((index = cellIndexAt(x, y)) < 0) return false;
		if (grid[index] != 0) return false;

		grid[index] = tileNum;
		if (addFilled) bricksLeft = bricksLeft + 1;
		tiles[grid[index]].draw(cellX(index), cellY(index), bufferGraphics);
		return true;
	}

	/**
	 * Unlike setBrickAt, this overwrites a cell whatever it holds.
	 */
	public final boolean setBrick(int index, byte tileNum, boolean addFilled) {
		if (index < 0 || index >= grid.length || tileNum > (tiles.length-1)) return false;
		grid[index] = tileNum;
		if (addFilled) bricksLeft = bricksLeft + 1;
		tiles[grid[index]].draw(cellX(index), cellY(index), bufferGraphics);
		return true;
	}


	public final boolean removeBrick(int index) {
		if (index < 0 || index >= grid.length) return false;

		if (grid[index] == 0) return false;
		
		grid[index] = 0;
		bricksLeft = bricksLeft - 1; 
		
		// repaint the strip under the cleared cell
		bufferGraphics.setClip(cellX(index), cellY(index), tileWidth, tileHeight);
		int y = getCurrentY();
		bufferGraphics.drawImage(stripImage, 0, y, (Graphics.LEFT | Graphics.TOP));
		return true;	
	}


	public final int columnOf(int index) {
		// For a non-negative index this equals index % columns. With 10 columns, index 9 gives
		// 10%10 = 0, taken as 10, so column 9; index 12 gives 3, so column 2.
		int column = ((index + 1) % columns) == 0 ? columns : ((index + 1) % columns);
		return column - 1;
	}

	public final int brickIndexAt(int x, int y, Sprite target) {
		if (x < 0 || x > TileBoard.canvasWidth + offsetX) return -1;
		if (y < 0 || y > TileBoard.canvasHeight + offsetY) return -1;

		// take into account the sprite's offset when testing

		int index = cellIndexAt(x + target.offsetX - offsetX, y + target.offsetY - offsetY);
		if (index < 0 || index >= grid.length) return -1; // out of bounds
		if ( index >= 0 && grid[index]  == 0) return -1; // no tile at cell location

		return index;
	}

	public final int rowCount() {
		return grid.length / columns;
	}

	/**
	 * After this, redraw or any brick call fails, because grid and tiles are null.
	 */
	public final void release() {
		if (tiles != null) {
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = null;
			}
			tiles = null;
		}

		if (grid != null) {
			grid = null;
		}
	}

	public final int getCanvasWidth() {
		return canvasWidth;
	}

	public final int getHeight() {
		return canvasHeight;
	}

	public final int getCurrentY() {
		int y = baseY;
		if (flipped) {
			// A flipped board aligns the strip so its bottom shows. For example, a strip 200 high,
			// canvasHeight 54 and scrollY 0 give y = -146.
			y = -(stripImage.getHeight() - (canvasHeight + (2 * scrollY)));
		}

		return y;
	}
	
	public final void scrollDown() {
		// Moves by one tile height without the gap, and restarts scrollTimer from 0.
		offsetY += tileHeight;
		scrollTimer = 0;
	}
	
	public final void scrollUp() {
		offsetY -= tileHeight;
		scrollTimer = 0;
	}
}
