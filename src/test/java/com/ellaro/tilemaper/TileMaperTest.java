/*
 * End-to-end tests that build the real TileMaper window on the JavaFX thread and press its
 * buttons, type into its fields and read back its canvas, side list and written PNGs. Each test
 * gets a fresh stage from open and loses it in close, while one JavaFX runtime serves the whole
 * class. Input images are generated with png into the per-test temp directory. Buttons that open a
 * native file dialog are always preceded by answer, which starts a background xdotool script to
 * fill that dialog in. Every touch of the window goes through fx, which runs a job on the FX
 * thread and waits for its result.
 */
package com.ellaro.tilemaper;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.*;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.*;
import javafx.scene.image.*;
import javafx.scene.input.*;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real window as TileMaper.start builds it; native dialogs are answered with xdotool under Xvfb. */
class TileMaperTest {
    /**
     * Opaque ARGB ints as BufferedImage.getRGB and PixelReader.getArgb return them; a 0 in an
     * expectation is a fully transparent pixel.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00;

    /**
     * JUnit supplies a new empty directory for each test, so names like folder or sheet.png never
     * collide between tests.
     */
    @TempDir Path tmp;
    Stage stage;
    Canvas canvas;
    VBox tiles;

    @BeforeAll
    static void startFx() {
        // Keeps the runtime alive after a test closes its only stage, or the next test could not
        // show one; Platform.startup may run only once per JVM, so it lives here rather than in
        // open.
        Platform.setImplicitExit(false);
        Platform.startup(() -> { });
    }

    @BeforeEach
    void open() throws Exception {
        // Stages must be created and shown on the FX thread; the test thread blocks in fx until
        // start has built the window.
        stage = fx(() -> {
            Stage s = new Stage();
            new TileMaper().start(s);
            return s;
        });
        canvas = (Canvas) find("#canvas");
        tiles = (VBox) find("#tileImagesVbox");
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> { stage.close(); return null; });
    }

    @Test
    void startShowsTheWindowWithItsControls() throws Exception {
        assertTrue(stage.isShowing());
        assertEquals("TileMaper", stage.getTitle());
        assertNotNull(canvas);
        assertEquals("32", ((ComboBox<?>) find("#imgSizeComboBox")).getValue());
        assertNotNull(button("Split Into Tiles").getOnAction());
        assertTrue(stage.getScene().getStylesheets().get(0).endsWith("stylesheet.css"));
        assertEquals(1, stage.getIcons().size());
    }

    @Test
    void importFolderListsAndLaysOutItsImages() throws Exception {
        // Expectations use the colour read back from each listed file rather than the argument
        // order, so they hold for whatever order listFiles returns.
        File[] files = importFolder(RED, GREEN, BLUE);
        assertEquals(3, tiles.getChildren().size());
        assertCanvas(79, 74);
        assertEquals(argb(files[0]), pixel(20, 20));
        assertEquals(argb(files[1]), pixel(57, 20));
        assertEquals(argb(files[2]), pixel(20, 57));
    }

    @Test
    void importFileShowsTheSheetAndEmptiesTheList() throws Exception {
        importFolder(RED, GREEN);
        importSheet();
        assertEquals(0, tiles.getChildren().size());
        assertCanvas(64, 32);
        // png paints the sheet's left 32 columns red and its right 32 blue, so x 10 and x 50 fall
        // one in each half.
        assertEquals(RED, pixel(10, 10));
        assertEquals(BLUE, pixel(50, 10));
    }

    @Test
    void tileSizeRedrawsTheFolder() throws Exception {
        File[] files = importFolder(RED, GREEN);
        tileSize("16");
        assertCanvas(47, 26);
        assertEquals(argb(files[1]), pixel(30, 10));
    }

    @Test
    void offsetRedrawsTheFolder() throws Exception {
        File[] files = importFolder(RED, GREEN);
        type("#offsetTextField", "10");
        assertCanvas(94, 52);
        assertEquals(argb(files[1]), pixel(60, 15));
    }

    @Test
    void columnsRedrawTheFolder() throws Exception {
        File[] files = importFolder(RED, GREEN);
        type("#columnCountTextField", "1");
        assertCanvas(42, 79);
        assertEquals(argb(files[1]), pixel(20, 57));
    }

    @Test
    void aFieldThatIsNotAUsableNumberIsIgnored() throws Exception {
        importFolder(RED, GREEN);
        type("#offsetTextField", "");
        type("#columnCountTextField", "x");
        type("#columnCountTextField", "0");
        click("Split Into Tiles");
        assertEquals(2, tiles.getChildren().size());
        tileSize("16");
        // 47 by 26 is what tile size 16 gives with untouched fields in tileSizeRedrawsTheFolder,
        // so none of the rejected entries took effect.
        assertCanvas(47, 26);
    }

    @Test
    void afterImportFileTheFieldsNoLongerRedrawTheOldFolder() throws Exception {
        importFolder(RED, GREEN);
        importSheet();
        tileSize("16");
        type("#offsetTextField", "0");
        type("#columnCountTextField", "4");
        assertCanvas(64, 32);
        click("Split Into Tiles");
        // Tile size 16 across the 64-wide sheet puts tile centres at x 8, 24, 40 and 56: two in
        // the red half, then two in the blue, so the split used the new size on the sheet.
        assertEquals(List.of(RED, RED, BLUE, BLUE), tileColours().subList(0, 4));
    }

    @Test
    void splitCutsTheCanvasIntoTiles() throws Exception {
        File[] files = importFolder(RED, GREEN, BLUE);
        click("Split Into Tiles");
        // The fourth tile's centre reads 0, a transparent cell beside the third image.
        assertEquals(List.of(argb(files[0]), argb(files[1]), argb(files[2]), 0), tileColours());
        type("#columnCountTextField", "3"); // rows filled exactly: no row below the canvas
        click("Split Into Tiles");
        assertEquals(List.of(argb(files[0]), argb(files[1]), argb(files[2])), tileColours());
    }

    @Test
    void saveCanvasWritesTheCanvas() throws Exception {
        importSheet();
        File out = saveCanvas();
        BufferedImage saved = ImageIO.read(out);
        assertEquals(64, saved.getWidth());
        assertEquals(32, saved.getHeight());
        assertEquals(RED, saved.getRGB(10, 10));
        assertEquals(BLUE, saved.getRGB(50, 10));
    }

    @Test
    void saveCanvasAfterSplitStillWritesTheWholeCanvas() throws Exception {
        File[] files = importFolder(RED, GREEN);
        click("Split Into Tiles");
        BufferedImage saved = ImageIO.read(saveCanvas());
        assertEquals(79, saved.getWidth());
        assertEquals(argb(files[0]), saved.getRGB(20, 20));
        assertEquals(argb(files[1]), saved.getRGB(57, 20));
    }

    @Test
    void saveTilesWritesTheTilesThatPassThePixelTest() throws Exception {
        importFolder(RED, YELLOW, BLUE, GREEN);
        click("Split Into Tiles");
        List<Integer> colours = tileColours();
        File dir = tmp.resolve("tiles").toFile();
        dir.mkdir();
        // Started before the click, because firing the button opens a dialog that holds the FX
        // thread until the script answers it.
        answer(dir);
        click("Save Tiles");
        for (int a = 0; a < colours.size(); a++) {
            File file = new File(dir, (a + 1) + ".png");
            // Files are numbered from 1 in side-list order, and one is expected only for a tile
            // whose centre is neither yellow nor transparent.
            boolean passes = colours.get(a) != YELLOW && colours.get(a) != 0;
            assertEquals(passes, file.exists(), file.getName());
            if (passes) { assertEquals(colours.get(a), ImageIO.read(file).getRGB(16, 16)); }
        }
        // Red, blue and green pass, so exactly three files and nothing else.
        assertEquals(3, dir.list().length);
    }

    // --- driving the window as a user does ---

    File[] importFolder(int... colours) throws Exception {
        File dir = tmp.resolve("folder").toFile();
        dir.mkdir();
        for (int a = 0; a < colours.length; a++) { png(new File(dir, a + ".png"), 32, colours[a]); }
        new File(dir, "notes.txt").createNewFile(); // neither is a tile
        new File(dir, "old_png").mkdir();
        answer(dir);
        click("Import Folder");
        // The filter also drops the old_png folder, whose name ends in _png, not .png.
        return dir.listFiles((folder, name) -> name.endsWith(".png"));
    }

    /** A 64x32 sheet, red on the left and blue on the right. */
    void importSheet() throws Exception {
        File sheet = tmp.resolve("sheet.png").toFile();
        png(sheet, 32, RED, BLUE);
        answer(sheet);
        click("Import File");
    }

    File saveCanvas() throws Exception {
        File out = tmp.resolve("canvas.png").toFile();
        answer(out);
        click("Save Canvas");
        return out;
    }

    /** Answers the next native GTK dialog: leaves its Recent view, types the path into its location field,
     *  drops GTK's inline completion (else a subfolder is chosen), presses Return. */
    static void answer(File path) throws Exception {
        // Polls every 0.2 s for visible java windows with an empty name and takes the highest
        // window id among them; the path arrives as $0, so it is never spliced into the script
        // text.
        String script = """
                until w=$(for w in $(xdotool search --onlyvisible --class java); do
                        [ -z "$(xdotool getwindowname $w)" ] && echo $w; done | sort -n | tail -1) && [ -n "$w" ]; do
                    sleep 0.2
                done
                sleep 0.5; xdotool windowfocus --sync $w; xdotool key alt+Home; sleep 0.5
                xdotool key ctrl+l; sleep 0.3; xdotool key ctrl+a; xdotool type "$0"; sleep 0.3; xdotool key Delete Return
                """;
        // Not waited for: the script runs alongside the click that opens the dialog, and its
        // output goes to the test's console.
        new ProcessBuilder("bash", "-c", script, path.toString()).inheritIO().start();
    }

    void click(String text) throws Exception {
        fx(() -> { button(text).fire(); return null; });
    }

    void tileSize(String size) throws Exception {
        fx(() -> { ((ComboBox<String>) find("#imgSizeComboBox")).setValue(size); return null; });
    }

    void type(String field, String text) throws Exception {
        fx(() -> {
            TextField textField = (TextField) find(field);
            textField.setText(text);
            // Follows setText with the key-released event that ends a user's keystroke, so a
            // key-released handler on the field runs and sees the new text.
            textField.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.UNDEFINED, false, false, false, false));
            return null;
        });
    }

    Button button(String text) {
        // Matches on the visible label among nodes with the button style class; an unmatched label
        // throws NoSuchElementException.
        return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    Node find(String id) {
        // Takes a CSS selector such as #canvas and returns the first match, or null.
        return stage.getScene().lookup(id);
    }

    void assertCanvas(double width, double height) {
        assertEquals(width, canvas.getWidth());
        assertEquals(height, canvas.getHeight());
    }

    int pixel(int x, int y) throws Exception {
        // Snapshots must be taken on the FX thread; the snapshot matches the canvas size, so x and
        // y must lie within it.
        return fx(() -> canvas.snapshot(null, null).getPixelReader().getArgb(x, y));
    }

    /** The colour at the middle of each tile in the side list. */
    List<Integer> tileColours() {
        return tiles.getChildren().stream().map(node -> {
            Image image = ((ImageView) node).getImage();
            // Integer halves sample a 32-pixel tile at 16,16, clear of its edges.
            return image.getPixelReader().getArgb((int) image.getWidth() / 2, (int) image.getHeight() / 2);
        }).toList();
    }

    static int argb(File png) throws Exception {
        // The top-left pixel stands for the whole file, since png fills each square with one
        // colour.
        return ImageIO.read(png).getRGB(0, 0);
    }

    /** A PNG of size-wide squares, one for each colour, side by side. */
    static void png(File file, int size, int... colours) throws Exception {
        BufferedImage image = new BufferedImage(size * colours.length, size, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < image.getWidth(); x++) {
            // x / size picks the square: with size 32, x 0 to 31 take colours[0] and x 32 to 63
            // colours[1].
            for (int y = 0; y < size; y++) { image.setRGB(x, y, colours[x / size]); }
        }
        ImageIO.write(image, "png", file);
    }

    static <T> T fx(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        // Sixty seconds leaves time for a dialog to be answered; an exception thrown by job comes
        // back wrapped in ExecutionException, and a stuck FX thread ends in TimeoutException.
        return task.get(60, TimeUnit.SECONDS);
    }
}
