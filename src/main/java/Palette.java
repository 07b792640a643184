/*
 * Fixed colours: the fills of the falling blocks and the two stripes of the records table.
 */
class Palette {
	// block fills; 0 to 2 for the first type, 4 and 5 for the others
	static final int[] colors = { 0xcc3333, 0x3366cc, 0x33aa33, 0x999999, 0xff9900, 0x663399 };
	static final int[] rowColors = { 0xffffff, 0xccccff };
}
